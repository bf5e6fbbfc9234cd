/*
 * Runs one dictation session at a time on the iFlytek recognizer, with audio written in from
 * outside rather than read from a microphone by the SDK. init builds the recognizer once, and
 * startRecognizing resets the shared result state and opens a session. feedData then writes audio
 * while the session is open. The listener merges partial results by their "sn" field. When the
 * last result or an error arrives, the text is sent through GameLink as RECOGNIZATION_FINISH with
 * the key given to startRecognizing.
 */
package me.gamelink;

import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部引擎主要控制语音输入等, 麦克风数据的来源不是在这里加的, 只是加到了引擎中去.
 */
public class GLSpeechRecognizer {
    private static GLSpeechRecognizer mInstance = null;
    private InitListener mInitListener;
    private RecognizerListener recognizerListener;
    /**
     * Set to null by onError; postResult turns null into "" so native code never receives null
     * text.
     */
    private String mSpeechResult = "";
    /**
     * Gate for feedData. It is set true only by startRecognizing, and cleared on end of speech, on
     * error and by stopRecognizing.
     */
    private volatile Boolean canWriteAudio = false;
    private SpeechRecognizer mSpeechRecognizer = null;
    /**
     * Its context is set only once GameLink.init has run, and init below passes that context to
     * the SDK.
     */
    private GameLink gameLink = GameLink.getInstance();
    /**
     * Insertion order is kept, so the merged text follows the order in which each "sn" first
     * arrived.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    /**
     * Key from the latest startRecognizing; it is echoed back with the result so native code can
     * match it to its request.
     */
    private String muKey = "";

    static public GLSpeechRecognizer getInstance() {
        if (mInstance == null) {
            mInstance = new GLSpeechRecognizer();
        }
        return mInstance;
    }

    /**
     * Example: sn "1" carrying "hello " and then sn "2" carrying "world" gives "hello world". A
     * repeated sn replaces its text but keeps its first position.
     */
    private void parseResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());
        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // optString gives "" when "sn" is absent. If the JSON fails to parse, sn stays null,
            // and the text is stored under the null key, which HashMap accepts.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIatResults.put(sn, text);
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        mSpeechResult = resultBuffer.toString();
    }

    public void setParam() {
        // 清空语音识别参数
        mSpeechRecognizer.setParameter("params", null);
        //设置识别领域
        mSpeechRecognizer.setParameter("domain", "iat");
        //设置音频来源, 音频数据由外部写入
        mSpeechRecognizer.setParameter("audio_source", "-1");
        //设置语言
        mSpeechRecognizer.setParameter("language", "zh_cn");
        // 设置采样率
        mSpeechRecognizer.setParameter("sample_rate", "16000");
    }

    /**
     * Only the first call that finds no recognizer does any work; later calls, even with another
     * appID, change nothing.
     */
    public void init(String appID) {
        if (null == mSpeechRecognizer) {
            //初始化回调
            mInitListener = new InitListener() {
                @Override
                public void onInit(int i) {
                    // A failed init is only logged; no event goes to native code.
                    if (i != 0) {
                        Log.e(GameLink.TAG, "语音识别初始化失败");
                    }
                }
            };

            //语音识别异步回调
            recognizerListener = new RecognizerListener() {
                @Override
                public void onBeginOfSpeech() {
                }

                @Override
                public void onEndOfSpeech()
                {
                    canWriteAudio = false;
                }

                @Override
                public void onError(SpeechError err)
                {
                    // Clearing the result and posting anyway means native code still gets a
                    // RECOGNIZATION_FINISH, with empty text.
                    canWriteAudio = false;
                    mSpeechResult = null;
                    postResult();
                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle)
                {
                }

                @Override
                public void onResult(RecognizerResult recognizerResult, boolean islast)
                {
                    parseResult(recognizerResult);

                    if (islast) {
                        postResult();
                    }

                }

                @Override
                public void onVolumeChanged( int i, byte[] data) {
                }
            };


            // The utility carrying the app id is created before the recognizer that is built with
            // it.
            SpeechUtility.createUtility(gameLink.getContext(), "appid=" + appID);
            mSpeechRecognizer = SpeechRecognizer.createRecognizer(gameLink.getContext(), mInitListener);
            setParam();
        }
    }

    /**
     * 外部调用接口
     */
    public void startRecognizing(String ukey) {
        // Before init this does nothing. Clearing mIatResults stops fragments of an earlier
        // session from being merged into this one.
        if (mSpeechRecognizer != null) {
            mSpeechResult = "";
            muKey = ukey;
            mIatResults.clear();
            canWriteAudio = true;
            mSpeechRecognizer.startListening(recognizerListener);
        }
    }

    // 只有马上停止识别时才设置为false
    public void feedData(byte[] data) {
        // Audio arriving outside an open session, or empty or null, is dropped without notice.
        if (mSpeechRecognizer != null && canWriteAudio) {
            if (mSpeechRecognizer.isListening()) {
                if (data != null && data.length > 0) {
                    mSpeechRecognizer.writeAudio(data, 0, data.length);
                }
            }
        }
    }

    public void stopRecognizing() {
        if (mSpeechRecognizer != null) {
            // The gate is closed before stopListening so that feedData stops writing. The final
            // text then arrives through onResult with islast set.
            canWriteAudio = false;
            if (mSpeechRecognizer.isListening()) {
                mSpeechRecognizer.stopListening();
            }
        }
    }

    private void postResult() {
        if (mSpeechResult == null) {
            mSpeechResult = "";
        }
        GameLink.getInstance().dispatchEvent(GLJNIEventCode.RECOGNIZATION_FINISH, 0, mSpeechResult, muKey);
    }
}
