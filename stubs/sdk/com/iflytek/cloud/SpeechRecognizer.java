// Stand-in for the speech service's SDK: see SpeechUtility. It can't hear words: it answers with
// the words that a run sets through setHeardWords, once audio has been written.
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private static volatile String[] heardWords = new String[0];
    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;
    private int audioBytes;

    /** What the stand-in takes as said: one result for each word. */
    public static void setHeardWords(String... words) {
        heardWords = words;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        listener.onInit(SpeechUtility.getUtility() != null ? 0 : 1);
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        audioBytes = 0;
        return 0;
    }

    public boolean isListening() {
        return listener != null;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        // Audio is only counted, never recognised, unlike the real SDK; results come from
        // setHeardWords.
        audioBytes += length;
        return 0;
    }

    public void stopListening() {
        RecognizerListener current = listener;
        listener = null;
        current.onEndOfSpeech();
        String[] words = heardWords;
        if (audioBytes == 0 || words.length == 0) {
            current.onError(new SpeechError(audioBytes == 0 ? "no audio" : "no speech"));
            return;
        }
        try {
            for (int i = 0; i < words.length; i++) {
                boolean last = i == words.length - 1;
                JSONObject word = new JSONObject().put("cw",
                        new JSONArray().put(new JSONObject().put("w", words[i])));
                JSONObject result = new JSONObject().put("sn", i + 1).put("ls", last)
                        .put("ws", new JSONArray().put(word));
                current.onResult(new RecognizerResult(result.toString()), last);
            }
        } catch (JSONException e) {
            current.onError(new SpeechError(e.getMessage()));
        }
    }
}
