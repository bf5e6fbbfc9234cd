// Stand-in for the storage server (Alibaba Cloud OSS), which can't be had here: a small HTTP server
// on 127.0.0.1 that checks each request's signature as OSS does, keeps PUT bodies under their object
// id and answers GETs with them. See the README.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {
    public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;
    private final String bucket;
    private final String accessKey;
    private final String secret;

    public OssServer(String bucket, String accessKey, String secret) throws IOException {
        this.bucket = bucket;
        this.accessKey = accessKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String objectId = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply = new byte[0];
        int status;
        // Unlike OSS, this never rejects a Date far from the server clock, and its error replies
        // carry no XML body naming the error.
        if (!authorization(method, exchange.getRequestHeaders(), objectId).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 403;
        } else if ("PUT".equals(method)) {
            objects.put(objectId, body);
            // OSS also answers a PUT with an ETag header; this stub sends no headers at all.
            status = 200;
        } else if ("GET".equals(method) && objects.containsKey(objectId)) {
            reply = objects.get(objectId);
            status = 200;
        } else {
            // HEAD, DELETE and every other method end here with 404, where OSS serves or removes
            // the object.
            status = 404;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String authorization(String method, Headers headers, String objectId) {
        // Unlike OSS, the string to sign leaves out the x-oss- headers and any subresource, so a
        // request that sends them fails here although OSS would accept it.
        String toSign = method + "\n" + value(headers, "Content-MD5") + "\n" + value(headers, "Content-Type")
                + "\n" + value(headers, "Date") + "\n/" + bucket + "/" + objectId;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8));
            return "OSS " + accessKey + ":" + Base64.getEncoder().encodeToString(signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value;
    }
}
