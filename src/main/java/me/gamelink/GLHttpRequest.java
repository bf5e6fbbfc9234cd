/*
 * Builds and runs one-off HTTP requests. Builder gathers the URL and method, form parameters,
 * headers, caller context, an optional upload or download file and a certificate flag, and build
 * copies its maps into the request. submit runs the exchange on a shared cached thread pool: it
 * puts GET parameters into the query, opens the connection, applies timeouts and headers, and
 * writes a body for other methods. It then demands status 200 and returns the body as text or
 * streams it to the download file. The FutureTask's done hook hands the outcome to the Callback.
 */
package me.gamelink;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Http 请求
 */
public class GLHttpRequest {

    // http请求超时
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    // 下载请求超时
    private static final int DOWNLOAD_TIMEOUT = 60 * 1000;

    /**
     * GET
     */
    public static final String GET = "GET";
    /**
     * POST
     */
    public static final String POST = "POST";
    /**
     * PUT
     */
    public static final String PUT = "PUT";

    // Http连接
    private HttpURLConnection mConnection;
    // 异步future
    private FutureTask<GLHttpResponse> mFutureTask;
    // 地址
    private String mUrl;
    // 参数
    private Map<String, Object> mParams;
    // 头
    private Map<String, String> mHeaders;
    // 上下文
    private Map<String, Object> mUserInfo;
    // 请求方式 GET POST PUT
    private String mMethod;
    // 下载文件路径
    private String mDownloadFile;
    // 上传文件路径
    private String mUploadFile;
    // 是否允许无效证书
    private boolean mAllowInvalidCertificates;

    /**
     * 声明异步回调
     */
    public interface Callback {
        /**
         * Called from the task's done hook after completion; onSuccess receives a 200 response,
         * whose text is null for downloads.
         */
        void onSuccess(GLHttpRequest request, GLHttpResponse response);

        /**
         * Receives an ExecutionException wrapping the original failure, such as a non-200 status,
         * or an InterruptedException.
         */
        void onFailure(GLHttpRequest request, Throwable throwable);
    }

    // 构造参数
    public static class Builder {
        private String mUrl;
        private String mMethod;
        private String mDownloadFile;
        private String mUploadFile;
        private boolean mAllowInvalidCertificates;
        private Map<String, Object> mParams;
        private Map<String, String> mHeaders;
        private Map<String, Object> mUserInfo;

        /**
         * The maps are created up front so the add methods never hit null; url and method stay
         * null until get, post or put is called, and the last of those calls wins.
         */
        public Builder() {
            mUserInfo = new HashMap<String, Object>();
            mParams = new HashMap<String, Object>();
            mHeaders = new HashMap<String, String>();
        }

        /***
         * 请求方式为get
         * @param url
         */
        public Builder get(String url) {
            mUrl = url;
            mMethod = GET;
            return this;
        }

        /***
         * 请求方式为post
         * @param url
         */
        public Builder post(String url) {
            mUrl = url;
            mMethod = POST;
            return this;
        }

        /***
         * 请求方式为put
         * @param url
         */
        public Builder put(String url) {
            mUrl = url;
            mMethod = PUT;
            return this;
        }

        /***
         * 添加请求参数
         * @param key   键
         * @param value 值
         */
        public Builder addParam(String key, Object value) {
            // A later value replaces an earlier one for the same key.
            mParams.put(key, value);
            return this;
        }

        /***
         * 添加一组请求参数
         * @param params 参数
         */
        public Builder addParams(Map<String, Object> params) {
            mParams.putAll(params);
            return this;
        }

        /***
         * 添加请求Header
         * @param key   键
         * @param value 值
         */
        public Builder addHeader(String key, String value) {
            mHeaders.put(key, value);
            return this;
        }

        /***
         * 添加一组请求Header
         * @param headers Header
         */
        public Builder addHeaders(Map<String, String> headers) {
            mHeaders.putAll(headers);
            return this;
        }

        /***
         * 添加请求上下文
         * @param key   键
         * @param value 值
         */
        public Builder addUserInfo(String key, Object value) {
            mUserInfo.put(key, value);
            return this;
        }

        /***
         * 添加一组请求上下文
         * @param userInfos 上下文
         */
        public Builder addUserInfos(Map<String, Object> userInfos) {
            mUserInfo.putAll(userInfos);
            return this;
        }

        /***
         * 上传文件
         * @param filePath 上传文件路径
         */
        public Builder upload(String filePath) {
            mUploadFile = filePath;
            return this;
        }

        /***
         * 下载文件
         * @param filePath 下载文件路径
         */
        public Builder download(String filePath) {
            mDownloadFile = filePath;
            return this;
        }

        /***
         * 是否允许无效证书
         */
        public Builder allowInvalidCertificates() {
            // Only affects https URLs; see the connection setup in submit.
            mAllowInvalidCertificates = true;
            return this;
        }

        public GLHttpRequest build() {
            return new GLHttpRequest(this);
        }
    }


    // 构造 请求参数
    private GLHttpRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mUploadFile = builder.mUploadFile;
        mDownloadFile = builder.mDownloadFile;
        mAllowInvalidCertificates = builder.mAllowInvalidCertificates;
        // Copies the maps so later Builder calls don't alter this request; the copies are shallow,
        // so parameter and user-info values are shared objects.
        mUserInfo = new HashMap<String, Object>(builder.mUserInfo);
        mParams = new HashMap<String, Object>(builder.mParams);
        mHeaders = new HashMap<String, String>(builder.mHeaders);
    }

    // 请求线程池
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /***
     * 异步发起HTTP请求
     * @param callback 回调
     */
    public void submit(final Callback callback) {
        // Each submit builds a new FutureTask and replaces mFutureTask, and mConnection when it
        // runs; the request fields are read on the pool thread when the task runs.
        mFutureTask = new FutureTask<GLHttpResponse>(new Callable<GLHttpResponse>() {
            @Override
            public GLHttpResponse call() throws Exception {
                // GET 请求的参数放在地址上
                String query = GET.equals(mMethod) && !mParams.isEmpty() ? new String(requestBodyFromParams(), "utf-8") : "";
                URL url = new URL(query.isEmpty() ? mUrl : mUrl + (mUrl.contains("?") ? "&" : "?") + query);

                // 是否为下载请求
                boolean isDownload = !TextUtils.isEmpty(mDownloadFile);

                mConnection = (HttpURLConnection) url.openConnection();
                // Only for https with allowInvalidCertificates: the socket factory comes from a
                // TLS context whose trust manager accepts any chain, and host name verification
                // always passes.
                if (url.getProtocol().equalsIgnoreCase("https") && mAllowInvalidCertificates) {
                    // 允许无效证书时不校验证书和主机名
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[]{new TrustAllManager()}, null);
                    ((HttpsURLConnection) mConnection).setSSLSocketFactory(context.getSocketFactory());
                    ((HttpsURLConnection) mConnection).setHostnameVerifier(DO_NOT_VERIFY);
                }

                mConnection.setRequestMethod(mMethod);
                mConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                // The connect timeout is always 30 s; downloads get a 60 s read timeout and other
                // requests 30 s.
                if (isDownload) {
                    mConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
                } else {
                    mConnection.setReadTimeout(DEFAULT_TIMEOUT);
                }

                mConnection.setDoInput(true);
                // A body is written for every method other than GET.
                mConnection.setDoOutput(!GET.equals(mMethod));
                mConnection.setUseCaches(false);

                // Header
                for (String key : mHeaders.keySet()) {
                    mConnection.addRequestProperty(key, mHeaders.get(key));
                }

                mConnection.connect();

                if (mConnection.getDoOutput()) {
                    OutputStream out = mConnection.getOutputStream();
                    // An upload file, when set, becomes the whole body and the parameters are not
                    // sent; an empty body writes nothing.
                    byte[] buffer = constructRequestBody();
                    if (buffer != null && buffer.length > 0) {
                        out.write(buffer, 0, buffer.length);
                    }
                }

                // Anything but 200, other 2xx codes included, is thrown here and reaches onFailure
                // wrapped in an ExecutionException.
                int responseCode = mConnection.getResponseCode();
                if (responseCode != 200) {
                    throw new RuntimeException("http failed. " + responseCode);
                }

                String responseString = null;
                InputStream is = mConnection.getInputStream();
                // A download streams the body into mDownloadFile and leaves the response text
                // null.
                if (isDownload) {
                    saveInputStreamToFile(is);
                } else {
                    responseString = getStringFromInputStream(is);
                }
                return new GLHttpResponse(responseCode, responseString);
            }
        }) {
            @Override
            protected void done() {
                // FutureTask calls done once the task finishes or is cancelled, so get returns
                // without waiting; after a normal run this executes on the pool thread, not on the
                // submitting thread.
                super.done();
                if (callback != null) {
                    try {
                        // get rethrows any exception from call as an ExecutionException, which
                        // routes it to onFailure.
                        GLHttpResponse resp = get();
                        callback.onSuccess(GLHttpRequest.this, resp);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        callback.onFailure(GLHttpRequest.this, e);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        callback.onFailure(GLHttpRequest.this, e);
                    }
                }
            }
        };
        // The executor wraps the FutureTask in its own future, which is discarded; mFutureTask is
        // the one that carries the result.
        executor.submit(mFutureTask);
    }

    /***
     * @return 地址
     */
    public String getUrl() {
        return mUrl;
    }

    /***
     * @return 请求参数
     */
    public Map<String, Object> getParams() {
        // Returns the request's own map, which call reads when the task runs, so changes made
        // before then affect what is sent.
        return mParams;
    }

    /***
     * @return 请求头
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /***
     * @return 请求上下文
     */
    public Map<String, Object> getUserInfo() {
        // User info is kept for callbacks to read and is never sent.
        return mUserInfo;
    }

    /***
     * @return 下载文件路径
     */
    public String getDownloadFile() {
        return mDownloadFile;
    }

    /***
     * @return 上传文件路径
     */
    public String getUploadFile() {
        return mUploadFile;
    }

    /***
     * 从流中读取字符串
     */
    private static String getStringFromInputStream(InputStream is) throws Exception {
        BufferedReader br = null;
        InputStreamReader inputStreamReader = null;
        try {
            // Decodes with the platform default charset, 4096 chars at a time; closing the reader
            // also closes the connection's input stream.
            inputStreamReader = new InputStreamReader(is);
            br = new BufferedReader(inputStreamReader);
            StringBuilder result = new StringBuilder();
            char[] buf = new char[4096];
            int len;
            // read returns -1 at end of stream, and the > 0 test also stops on a zero-length read.
            while ((len = br.read(buf)) > 0) {
                result.append(buf, 0, len);
            }
            return result.toString();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 保存流到文件
     */
    private void saveInputStreamToFile(InputStream is) throws Exception {
        // Rejects an empty path, then overwrites the target file with the body in 4 KB chunks,
        // closing both streams whether or not the copy succeeds.
        if (TextUtils.isEmpty(mDownloadFile)) {
            throw new FileNotFoundException("empty file path");
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(mDownloadFile);
            byte buf[] = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /***
     * @return POST 请求内容
     */
    private byte[] constructRequestBody() throws Exception {
        byte[] ret = null;
        // An empty upload path means the form parameters become the body.
        if (TextUtils.isEmpty(mUploadFile)) {
            ret = requestBodyFromParams();
        } else {
            ret = requestBodyFromFile();
        }
        return ret;
    }

    /***
     * @return 参数转换成的POST请求内容
     */
    private byte[] requestBodyFromParams() throws Exception {
        // Produces key=value pairs joined by & and then drops the trailing &; e.g. a=1 and b=x
        // give a=1&b=x in HashMap iteration order, a null value becomes the text null, and no
        // parameters give an empty array.
        StringBuilder paramBuilder = new StringBuilder();
        for (String key : mParams.keySet()) {
            paramBuilder.append(key + "=" + mParams.get(key));
            paramBuilder.append("&");
        }
        if (paramBuilder.length() > 0) {
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);
        }
        return paramBuilder.toString().getBytes("utf-8");
    }

    /***
     * @return 文件转换成的POST请求内容
     */
    private byte[] requestBodyFromFile() throws Exception {
        File file = new File(mUploadFile);
        FileInputStream fin = null;
        BufferedInputStream bis = null;
        try {
            fin = new FileInputStream(file);
            bis = new BufferedInputStream(fin);
            // The buffer is sized to the file's length, and the loop repeats partial reads until
            // it is full.
            byte[] buffer = new byte[(int) file.length()];
            int readCount = 0;
            while (readCount < buffer.length) {
                readCount += bis.read(buffer, readCount, buffer.length - readCount);
            }
            return buffer;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts every host name; it is installed only on https connections of requests built with
     * allowInvalidCertificates.
     */
    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession session) {
            return true;
        }
    };

    /**
     * JUST trust all certificates.
     */
    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        /**
         * Returning without throwing accepts any server chain during the handshake; the client
         * check above does the same.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports no accepted issuers by returning null rather than an empty array.
            return null;
        }
    }
}
