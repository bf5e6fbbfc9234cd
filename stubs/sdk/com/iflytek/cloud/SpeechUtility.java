// Stand-in for the speech service's SDK (com.iflytek.cloud), which no registry serves: only the
// members that GLSpeechRecognizer calls. See the README.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** Keeps the "appid=..." that the app gives; a recognizer needs a utility to start. */
    public static SpeechUtility createUtility(Context context, String params) {
        // Only keeps params, where the real createUtility also starts the speech engine with them.
        utility = new SpeechUtility(params);
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }
}
