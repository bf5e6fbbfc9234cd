/*
 * Bridges the native library and the Java-side services. Native code calls invoke, which decodes
 * the byte arguments as UTF-8 and posts them to a main-looper Handler. handleNativeMessage routes
 * each command to a record or play thread, the recognizer, the file-transfer client or an HTTP
 * request. Results go back through dispatchEvent, which locks so native calls happen one at a
 * time. createInstance must run first: it loads the library and then runs init on the UI thread,
 * and until that finishes invoke drops every command. Connectivity broadcasts are also forwarded
 * to native code as 0, 1 or 2.
 */
package me.gamelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

public final class GameLink {
    public static final String TAG = "GameLink";

    /**
     * Written on the UI thread after init and read by invoke on whatever thread native code uses.
     */
    private static volatile Boolean instanceInited = false;
    private static GameLink mInstance = null;
    private Handler mMainHandler;
    private Context mContext;
    /**
     * Lock held around every dispatchJNIEvent call.
     */
    private Object mSyncObj = new Object();
    /**
     * Created when an INIT_FILETRANSFER command is handled and replaced by each later one.
     */
    private OssClient mOssClient;
    private BroadcastReceiver mConnectReceiver;

    /**
     * At most one play thread and one record thread are started while an earlier one is still
     * alive.
     */
    private GLAudioPlayTask audioPlayTask = null;
    private GLAudioRecordTask audioRecordTask = null;

    private GameLink() {

    }

    /**
     * setPackageName is a native method, so it can only be called after System.loadLibrary
     * succeeds.
     */
    private static void loadLibrary(String packageName, String dataCacheDir) {
        try {
            System.loadLibrary("GameLink");
            setPackageName(packageName, dataCacheDir);
        } catch (Exception e) {
        }
    }

    public Context getContext() {
        return mContext;
    }

    public static GameLink getInstance() {
        if (mInstance == null) {
            mInstance = new GameLink();
        }
        return mInstance;
    }

    /**
     * 返回该App的包名，这个取值正确，唯一标识就正确
     * @param  activity 游戏的Activity
     * @return String   该app的包名
     */
    public static String createInstance(final Activity activity) {
        // Once the flag is set, repeat calls return the package name without loading the library
        // again.
        if (instanceInited) {
            return activity.getPackageName();
        }

        loadLibrary(activity.getPackageName(), activity.getCacheDir().getAbsolutePath());

        // 接下来才能初始化成功
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameLink.getInstance().init(activity.getApplicationContext());
                instanceInited = true;
            }
        });

        return activity.getPackageName();
    }

    public void init(Context context) {
        // Checking mContext makes repeat calls do nothing; the Handler, the native init and the
        // receiver are set up once.
        if (mContext == null) {
            mMainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handleNativeMessage(msg);
                }
            };
            // The application context is kept rather than the Activity passed in.
            mContext = context.getApplicationContext();
            // Native init runs after the Handler and context exist, so callbacks it triggers can
            // use them.
            init();

            mConnectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Mobile is checked before Wi-Fi, so when both are connected native code
                    // receives 2. Only Wi-Fi gives 1, and neither gives 0.
                    ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mobNetInfo != null && mobNetInfo.isConnected()) {
                        // connect by gprs
                        notifyNetworkChanged(2);
                    } else if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                        // connect by wifi
                        notifyNetworkChanged(1);
                    } else {
                        // lost network
                        notifyNetworkChanged(0);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mConnectReceiver, intentFilter);
        }
    }


    /**
     * params is always filled by invoke as [longArg1, longArg2, strArg1, strArg2, ukey], so index
     * 2 is the first string and index 4 the key.
     */
    private void handleNativeMessage(Message msg) {
        Object[] params = (Object[])msg.obj;
        switch (msg.what) {
            case GLJNICommand.START_RECORD:
                launchRecordTask((Long)params[0],(String)params[2], (String)params[4]);
                break;
            case GLJNICommand.START_PLAY:
                launchPlayTask((String)params[2], (Long)params[0], (String)params[4]);
                break;
            case GLJNICommand.INIT_RECOGNITION:
                GLSpeechRecognizer.getInstance().init((String)params[2]);
                break;
            case GLJNICommand.INIT_FILETRANSFER:
                // strArg1 holds four fields split on the literal "^_^", in the order domain,
                // bucket, access key and access secret, matching the OssClient constructor.
                String[] splits = ((String)params[2]).split("\\^_\\^");
                mOssClient = new OssClient(splits[0], splits[1], splits[2], splits[3]);
                break;
            case GLJNICommand.UPLOAD_FILE:
                mOssClient.uploadFile((String)params[2], (String)params[4]);
                break;
            case GLJNICommand.DOWNLOAD_FILE:
                // strArg1 is the file id, strArg2 the local path and longArg1 the caller's tag.
                mOssClient.downloadFile((String)params[2], (String)params[3], (Long)params[0], (String)params[4]);
                break;
            case GLJNICommand.HTTP_REQUEST:
                // strArg1 is the URL with its query, strArg2 the "&"-joined headers and longArg1
                // the tag.
                launchHttpRequestTask((Long)params[0], (String)params[2], (String)params[3], (String)params[4]);
                break;
            default:
                break;
        }
    }

    /**
     * A request that arrives while a recording thread is still alive is ignored. Any non-zero
     * realtime argument counts as true.
     */
    private void launchRecordTask(Long realtime, String path, String ukey) {
        if (audioRecordTask == null || !audioRecordTask.isAlive()) {
            audioRecordTask = new GLAudioRecordTask();
            audioRecordTask.setRealtime(realtime != 0);
            audioRecordTask.setPath(path);
            audioRecordTask.setuKey(ukey);
            audioRecordTask.start();
        }
    }

    /**
     * Same single-thread rule as recording; the tag comes from longArg1.
     */
    private void launchPlayTask(String path, long tag, String ukey) {
        if (audioPlayTask == null || !audioPlayTask.isAlive()) {
            audioPlayTask = new GLAudioPlayTask();
            audioPlayTask.setuKey(ukey);
            audioPlayTask.setTag(tag);
            audioPlayTask.setPath(path);
            audioPlayTask.start();
        }
    }

    private void launchHttpRequestTask(final long tag, String fullUrl, String headers, final String ukey) {
        // Params and headers are key=value pairs joined by "&". For example "h/p?a=1&b=2" posts to
        // "h/p" with a=1 and b=2. A value may be empty or hold "="; a part with no "=" is skipped.
        String[] urlSplit = fullUrl.split("\\?", 2);
        String url = urlSplit[0];
        // The request is always a POST, even though its parameters arrive in query form.
        GLHttpRequest.Builder requestBuilder = new GLHttpRequest.Builder().post(url);
        final String paramString = urlSplit.length > 1 ? urlSplit[1] : "";
        String[] paramSplit = paramString.split("&");
        for (String s : paramSplit) {
            String[] kvpair = s.split("=", 2);
            if (kvpair.length == 2) {
                requestBuilder.addParam(kvpair[0], kvpair[1]);
            }
        }
        String[] headerSplit = headers.split("&");
        for (String s : headerSplit) {
            String[] kvpair = s.split("=", 2);
            if (kvpair.length == 2) {
                requestBuilder.addHeader(kvpair[0], kvpair[1]);
            }
        }
        requestBuilder.addUserInfo("tag", tag)
                .addUserInfo("ukey", ukey)
                .build().submit(new GLHttpRequest.Callback() {
            @Override
            public void onSuccess(GLHttpRequest request, GLHttpResponse resp) {
                // The JSON "status" in the body decides the result. For example, {"status":200}
                // gives code 0 with the whole body, {"status":500,"des":"x"} gives code 500 with
                // "x", and a body that is not JSON gives SERVER_EXCEPTION. paramString is echoed
                // so native code can tell requests apart.
                JSONObject entity = resp.getResponseAsJSON();
                if (entity == null) {
                    dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, GLJNIErrorCode.SERVER_EXCEPTION, tag, paramString, "parse json failed", ukey);
                } else {
                    int status = entity.optInt("status");
                    if (status == 200) {
                        dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, 0, tag, paramString, resp.getResponseString(), ukey);
                    } else {
                        String des = entity.optString("des");
                        dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, status, tag, paramString, des, ukey);
                    }
                }
            }

            @Override
            public void onFailure(GLHttpRequest request, Throwable exception) {
                // A failure with no message is reported with empty text.
                String s = "";
                if (exception != null && exception.getMessage() != null) {
                    s = exception.getMessage();
                }
                dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, GLJNIErrorCode.SERVER_EXCEPTION, tag, paramString, s, ukey);
            }
        });
    }

    /**
     * Returns null for null input, so a missing native argument reaches handleNativeMessage as a
     * null string.
     */
    static String byteArrayToString(byte[] data) {
        String target = null;
        if (data != null) {
            try {
                target = new String(data, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return target;
    }

    /**
     * Called by native code on its own thread. The work is handed to the main looper, so commands
     * run in the order they were sent.
     */
    public static void invoke(int command, long longArg1, long longArg2, byte[] byteArr1, byte[] byteArr2, byte[] byteArr3) {
        if (!instanceInited) {
            Log.e(TAG, "Java module not inited.");
            return;
        }
        if (command == GLJNICommand.START_PLAY) { //播放
            // The voice cache is cleared here on the calling thread, before the play command is
            // queued.
            GLAudioPlayTask.clearVoiceCache();
        }
        String strArg1 = byteArrayToString(byteArr1); //路径
        String strArg2 = byteArrayToString(byteArr2); //参数
        String ukey = byteArrayToString(byteArr3);

        Object[] params = new Object[]{longArg1, longArg2, strArg1, strArg2, ukey};
        // mInstance is non-null here, because the flag is set only after init has run on that same
        // instance.
        Message message = mInstance.mMainHandler.obtainMessage(command, params);
        mInstance.mMainHandler.sendMessage(message);
    }

    /**
     * Forwards opus bytes from native code to the play task's static buffer.
     */
    public static void FillVoiceData(byte[] opusdata) {
        GLAudioPlayTask.FillOpusData(opusdata);
    }

    // ----------------------------------------------------------- JNI调回
    public void dispatchEvent(int event, String ukey) {
        dispatchEvent(event, 0, 0, "", "", ukey);
    }

    public void dispatchEvent(int event, long longArg1, String strArg1, String ukey) {
        dispatchEvent(event, longArg1, 0, strArg1, "", ukey);
    }

    public void dispatchEvent(int event, long intArg1, long intArg2, String strArg1, String strArg2, String uKey) {
        // The lock makes calls from the HTTP, recognizer and main threads reach native code one at
        // a time.
        synchronized (mSyncObj) {
            dispatchJNIEvent(event, intArg1, intArg2, strArg1, strArg2, uKey);
        }
    }

    // ---------------------------------------------------- JNI声明在native层实现的函数
    private static native int setPackageName(String packageName, String dataCacheDir);

    private native int init();

    private native void dispatchJNIEvent(int event, long intArg1, long intArg2, String strArg1, String strArg2, String uKey);

    private native void notifyNetworkChanged(int type);

    protected native void notifyTimeSynced(long timeMillis);
}
