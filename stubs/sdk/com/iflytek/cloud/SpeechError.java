// Stand-in for the speech service's SDK: see SpeechUtility.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(String description) {
        super(description);
    }
}
