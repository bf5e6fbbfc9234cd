// Stand-in for the speech service's SDK: see SpeechUtility.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
