/*
 * Uploads and downloads files as objects over HTTP, signing each request in the header. Each call
 * builds the URL as domain/object, adds Date, Content-Type and Authorization headers from
 * createAuthHeaders and submits through GLHttpRequest. The outcome goes to GameLink as an
 * UPLOAD_FILE or DOWNLOAD_FILE event carrying the caller's ukey. Credentials come from the
 * INIT_FILETRANSFER command, and an empty domain is reported as TRANSFER_NOTINITED.
 */
package me.gamelink;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 内部处理阿里的分布式存储, 封装好的文件上传下载接口提供给GameLink使用.
 */
public class OssClient
{
    private static final String ENCODING = "UTF-8";
    private static final String MAC_NAME = "HmacSHA1";

    private String mAccessKey;
    private String mAccessSecret;
    private String mBucket;
    private String mDomain;

    /**
     * GameLink passes the four "^_^"-separated fields in this order.
     */
    public OssClient(String domain, String bucket, String accessKey, String accessSecret) {
        mDomain = domain;
        mBucket = bucket;
        mAccessKey = accessKey;
        mAccessSecret = accessSecret;
    }

    /**
     * 上传文件, 以文件名作为objectId
     * @param path 文件的路径
     * @param ukey 请求ukey
     */
    public void uploadFile(final String path, final String ukey) {
        // An empty or null domain is reported to native code before any file access.
        if (TextUtils.isEmpty(mDomain)) {
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, GLJNIErrorCode.TRANSFER_NOTINITED, 0, path, "请稍候重试", ukey);
            return;
        }

        File file = new File(path);
        // Only existence is checked here; the file is read by the upload request itself.
        if (!file.exists()) {
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, GLJNIErrorCode.FILE_NOTEXIST, 0, path, "请确认文件路径是否正确", ukey);
            return;
        }

        // Only the last path segment is used. For example, /data/a/voice.amr is uploaded as object
        // voice.amr to domain/voice.amr.
        final String objId = file.getName();
        //开始上传流程, 第一步计算类似签名
        String uploadUrl = String.format("%s/%s", mDomain, objId);
        GLHttpRequest.Builder requestBuilder = new GLHttpRequest.Builder();
        requestBuilder.put(uploadUrl).upload(path)
                .addUserInfo("ukey", ukey)
                .addUserInfo("path", path)
                .addHeaders(createAuthHeaders("PUT", objId))
                .build().submit(new GLHttpRequest.Callback() {
            @Override
            public void onSuccess(GLHttpRequest request, GLHttpResponse resp) {
                // On success strArg2 carries the object id, which native code needs in order to
                // download the file later.
                GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, 0, 0, path, objId, ukey);
            }

            @Override
            public void onFailure(GLHttpRequest request, Throwable exception) {
                String s = "";
                if (exception != null && exception.getMessage() != null) {
                    s = exception.getMessage();
                }
                GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, GLJNIErrorCode.UPLOAD_FAILED, 0, path, s, ukey);
            }
        });
    }

    /**
     * 下载文件
     * @param fileId 文件名
     * @param path 存储到本地的路径
     * @param tag 用户tag
     * @param ukey 请求ukey
     */
    public void downloadFile(final String fileId, String path, final long tag, final String ukey) {
        if (TextUtils.isEmpty(mDomain)) {
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, GLJNIErrorCode.TRANSFER_NOTINITED, tag, fileId, "请稍候重试", ukey);
            return;
        }
        final String downloadUrl = String.format("%s/%s", mDomain, fileId);
        GLHttpRequest.Builder requestBuilder = new GLHttpRequest.Builder();
        requestBuilder.get(downloadUrl).download(path)
                .addUserInfo("ukey", ukey)
                .addUserInfo("fileId", fileId)
                .addUserInfo("tag", tag)
                .addHeaders(createAuthHeaders("GET", fileId))
                .build().submit(new GLHttpRequest.Callback() {
            @Override
            public void onSuccess(GLHttpRequest request, GLHttpResponse resp) {
                // On success the file id is sent in both string slots; the local path is not
                // reported.
                GameLink.getInstance().dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, 0, tag, fileId, fileId, ukey);
            }

            @Override
            public void onFailure(GLHttpRequest request, Throwable exception) {
                String s = "";
                if (exception != null && exception.getMessage() != null) {
                    s = exception.getMessage();
                }
                GameLink.getInstance().dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, GLJNIErrorCode.DOWNLOAD_FAILED, tag, fileId, s, ukey);
            }
        });
    }

    /**
     * 创建一个用于访问OSS的headers
     * @param method 访问OSS的方法
     * @param objId 访问OSS的文件名
     * @return 一个headers
     */
    private Map<String, String> createAuthHeaders(String method, String objId) {
        // The signed text and the headers use the same date and content-type values, because the
        // server checks the signature against the headers it receives.
        String gmtTime = getGMTTimeString();
        String contentType = "application/octet-stream";
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Date", gmtTime);
        headers.put("Content-Type", contentType);

        // Fields in order are the method, an empty line, the content type, the date and
        // /bucket/object. For example:
        // "GET\n\napplication/octet-stream\n<date>\n/bucket/voice.amr".
        String original = String.format("%s\n\n%s\n%s\n/%s/%s",
                method, contentType, gmtTime, mBucket, objId);
        byte[] bs;
        try {
            bs = HmacSHA1Encrypt(original, mAccessSecret);
        } catch (Exception e) {
            e.printStackTrace();
            // If signing throws, the headers are returned without Authorization, and the request
            // is still sent.
            return headers;
        }
        // NO_WRAP: a trailing newline would make the header value illegal.
        String sign = Base64.encodeToString(bs, Base64.NO_WRAP);
        // The header takes the form "OSS <access key>:<signature>"; a SHA-1 HMAC is 20 bytes,
        // which Base64 turns into 28 characters.
        String authorization = String.format("OSS %s:%s", mAccessKey, sign);
        headers.put("Authorization", authorization);
        return headers;
    }

    private static String getGMTTimeString() {
        // Locale.US keeps weekday and month names in English whatever the device locale is, and
        // the zone is fixed to GMT to match the literal suffix.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date());
    }

    /**
     * Both the key and the text are encoded as UTF-8 before the HMAC-SHA1 is computed; the raw
     * 20-byte digest is returned.
     */
    private static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws Exception {
        byte[] data = encryptKey.getBytes(ENCODING);
        SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);
        Mac mac = Mac.getInstance(MAC_NAME);
        mac.init(secretKey);

        byte[] text = encryptText.getBytes(ENCODING);
        return mac.doFinal(text);
    }
}
