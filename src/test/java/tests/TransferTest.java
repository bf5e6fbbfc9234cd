/*
 * Checks the bridge's file transfer and HTTP commands against two local servers. An OssServer
 * object store serves UPLOAD_FILE and DOWNLOAD_FILE. A JDK HttpServer acts as the game's server
 * for HTTP_REQUEST and GLHttpRequest. Each command is invoked as the native layer would, and the
 * test waits for the matching dispatchJNIEvent. Its arguments are checked: event, error code,
 * echoed longArg1, two strings and ukey. The fields record what the game server last received, so
 * the request side can be checked as well.
 */
package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import me.gamelink.GLHttpRequest;
import me.gamelink.GLHttpResponse;
import me.gamelink.GLJNICommand;
import me.gamelink.GLJNIErrorCode;
import me.gamelink.GLJNIEventCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.NativeLayer;
import stubs.OssServer;

public class TransferTest extends BridgeTestCase {
    /**
     * Zero, negative, newline and carriage-return bytes make any text-mode or signed-byte
     * corruption show up in the comparison.
     */
    private final byte[] content = {0, 1, 2, 41, 127, -128, -1, 10, 13};
    private OssServer oss;
    private HttpServer game;
    private File voice;
    private String formSeen;
    private String tokenSeen;
    private String querySeen;

    @Before
    public void startWithServers() throws IOException {
        File dir = startGame().getCacheDir();
        voice = new File(dir, "voice.opus");
        Files.write(voice.toPath(), content);
        // initTransfer passes the same bucket and key, and a secret that either matches this one
        // or does not.
        oss = new OssServer("bucket", "key", "secret");
        // The game's server: each path gives one kind of answer.
        game = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request overwrites the body, the token header and the query seen, so each
        // assertion sees only the latest request.
        game.createContext("/", exchange -> {
            formSeen = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            tokenSeen = exchange.getRequestHeaders().getFirst("token");
            querySeen = exchange.getRequestURI().getQuery();
            String path = exchange.getRequestURI().getPath();
            // "/ok" answers JSON with status 200, and "/busy" answers JSON with status 503 and a
            // "des" text. Any other path answers plain text; "/missing" also gets HTTP 404.
            byte[] body = ("/ok".equals(path) ? "{\"status\":200,\"room\":8}"
                    : "/busy".equals(path) ? "{\"status\":503,\"des\":\"busy\"}" : "plain text").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        game.start();
    }

    @After
    public void stopServers() {
        oss.stop();
        game.stop(0);
    }

    private static void initTransfer(String domain, String secret) {
        // INIT_FILETRANSFER takes one string joined by "^_^": domain, bucket, key and secret, in
        // that order.
        invoke(GLJNICommand.INIT_FILETRANSFER, 0, domain + "^_^bucket^_^key^_^" + secret, null, "");
    }

    /** Waits for the event, and forgets every call so far. */
    private static NativeLayer.Call taken(int event) {
        NativeLayer.Call call = awaitEvent(event);
        // Clearing the calls keeps a later wait for the same event code from matching this one
        // again.
        NativeLayer.calls.clear();
        return call;
    }

    @Test
    public void fileIsUploadedAndDownloaded() throws IOException {
        initTransfer(oss.domain(), "secret");

        invoke(GLJNICommand.UPLOAD_FILE, 0, voice.getPath(), null, "up");
        NativeLayer.Call up = taken(GLJNIEventCode.UPLOAD_FILE);
        // The object name is the local file's name, "voice.opus", and longArg1 0 comes back as
        // argument 2.
        assertEquals(Arrays.<Object>asList(GLJNIEventCode.UPLOAD_FILE, 0L, 0L, voice.getPath(), "voice.opus", "up"), up.args);
        assertArrayEquals(content, oss.objects.get("voice.opus"));

        File copy = new File(voice.getParent(), "copy.opus");
        // For a download, strArg1 is the object name and strArg2 the local target path. longArg1 5
        // comes back in the event.
        invoke(GLJNICommand.DOWNLOAD_FILE, 5, "voice.opus", copy.getPath(), "down");
        NativeLayer.Call down = taken(GLJNIEventCode.DOWNLOAD_FILE);
        assertEquals(Arrays.<Object>asList(GLJNIEventCode.DOWNLOAD_FILE, 0L, 5L, "voice.opus", "voice.opus", "down"), down.args);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void transferFailuresAreReported() {
        initTransfer(oss.domain(), "secret");
        // An object the store doesn't have gives DOWNLOAD_FAILED. A local file that doesn't exist
        // gives FILE_NOTEXIST.
        invoke(GLJNICommand.DOWNLOAD_FILE, 5, "unknown", voice.getParent() + "/unknown", "");
        assertEquals((long) GLJNIErrorCode.DOWNLOAD_FAILED, taken(GLJNIEventCode.DOWNLOAD_FILE).arg(1));
        invoke(GLJNICommand.UPLOAD_FILE, 0, voice.getParent() + "/none.opus", null, "");
        assertEquals((long) GLJNIErrorCode.FILE_NOTEXIST, taken(GLJNIEventCode.UPLOAD_FILE).arg(1));

        // Initialising again with a wrong secret makes the upload fail, and nothing is stored.
        initTransfer(oss.domain(), "wrong");
        invoke(GLJNICommand.UPLOAD_FILE, 0, voice.getPath(), null, "");
        assertEquals((long) GLJNIErrorCode.UPLOAD_FAILED, taken(GLJNIEventCode.UPLOAD_FILE).arg(1));
        assertTrue(oss.objects.isEmpty());

        // An empty domain leaves transfer uninitialised, even after an earlier successful init.
        initTransfer("", "secret");
        invoke(GLJNICommand.UPLOAD_FILE, 0, voice.getPath(), null, "");
        assertEquals((long) GLJNIErrorCode.TRANSFER_NOTINITED, taken(GLJNIEventCode.UPLOAD_FILE).arg(1));
    }

    private String address(String path) {
        // The server listens on the loopback address with a free port chosen at creation.
        return "http://127.0.0.1:" + game.getAddress().getPort() + path;
    }

    private NativeLayer.Call request(String path) {
        // The test expects the URL's query, "seat=2&room=8", to arrive as the POST form and come
        // back in argument 3. "token=abc" from strArg2 arrives as a "token" header.
        invoke(GLJNICommand.HTTP_REQUEST, 9, address(path) + "?seat=2&room=8", "token=abc&ver=3", "req");
        return taken(GLJNIEventCode.HTTP_RESPONSE);
    }

    @Test
    public void httpRequestPostsTheForm() {
        NativeLayer.Call response = request("/ok");

        assertEquals(Arrays.<Object>asList(GLJNIEventCode.HTTP_RESPONSE, 0L, 9L, "seat=2&room=8", "{\"status\":200,\"room\":8}", "req"), response.args);
        // The form fields are compared as a set, so their order is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("seat=2", "room=8")), new HashSet<String>(Arrays.asList(formSeen.split("&"))));
        assertEquals("abc", tokenSeen);

        // With no query and an empty header string, the form is empty and the request still
        // succeeds.
        invoke(GLJNICommand.HTTP_REQUEST, 4, address("/ok"), "", "bare");
        assertEquals(Arrays.<Object>asList(0L, ""), Arrays.asList(taken(GLJNIEventCode.HTTP_RESPONSE).arg(1), formSeen));
        // Empty values pass through unchanged. "sign=a=b" keeps everything after its first '=', so
        // it is split only once.
        invoke(GLJNICommand.HTTP_REQUEST, 4, address("/ok") + "?seat=&sign=a=b", "token=", "empty");
        assertEquals(0L, taken(GLJNIEventCode.HTTP_RESPONSE).arg(1));
        assertEquals(new HashSet<String>(Arrays.asList("seat=", "sign=a=b")), new HashSet<String>(Arrays.asList(formSeen.split("&"))));
    }

    @Test
    public void getRequestCarriesItsParams() throws Exception {
        CompletableFuture<GLHttpResponse> answer = new CompletableFuture<GLHttpResponse>();
        // Unlike HTTP_REQUEST, a GET built with addParam puts the parameter in the query. The int
        // 2 becomes "seat=2".
        new GLHttpRequest.Builder().get(address("/ok")).addParam("seat", 2).build().submit(new GLHttpRequest.Callback() {
            @Override
            public void onSuccess(GLHttpRequest request, GLHttpResponse response) {
                answer.complete(response);
            }

            @Override
            public void onFailure(GLHttpRequest request, Throwable throwable) {
                answer.completeExceptionally(throwable);
            }
        });
        // Waits at most 30 seconds. A failure from onFailure is rethrown here and fails the test.
        answer.get(30, TimeUnit.SECONDS);
        assertEquals("seat=2", querySeen);
    }

    @Test
    public void httpFailuresAreReported() {
        NativeLayer.Call busy = request("/busy");
        // JSON whose status isn't 200 gives that status as the error code, with "des" as argument
        // 4.
        assertEquals(Arrays.<Object>asList(503L, "busy"), Arrays.asList(busy.arg(1), busy.arg(4)));
        NativeLayer.Call text = request("/text");
        // A body that isn't JSON gives error 1 and a fixed message. An HTTP 404 gives error 1 with
        // a message naming the code.
        assertEquals(Arrays.<Object>asList(1L, "parse json failed"), Arrays.asList(text.arg(1), text.arg(4)));
        NativeLayer.Call missing = request("/missing");
        assertEquals(1L, missing.arg(1));
        assertTrue(((String) missing.arg(4)).contains("404"));

        // With the server stopped, the connection is refused, which also gives error 1.
        game.stop(0);
        NativeLayer.Call noServer = request("/ok");
        assertEquals(1L, noServer.arg(1));
        assertTrue(((String) noServer.arg(4)).contains("refused"));
    }
}
