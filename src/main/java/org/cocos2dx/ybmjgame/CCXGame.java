package org.cocos2dx.ybmjgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.gamelink.GameLink;

import org.cocos2dx.ybmjgame.wxapi.WXEntryActivity;

/**
 * The game's activity and the app's start: it starts the GameLink bridge and passes WeChat
 * answers on to the game's native layer. The engine's own view is not part of this project.
 */
public class CCXGame extends Activity {
    /**
     * The static loginWx starts its intent from this, so it works only after onCreate has run.
     */
    public static CCXGame instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before GameLink.createInstance, so anything reaching CCXGame.instance during that
        // call finds this activity.
        instance = this;
        GameLink.createInstance(this);
    }

    /**
     * Hands a WeChat answer to the native layer: CMDTYPE 2 carries the login code in WXCODE,
     * CMDTYPE 10 the share result in RESCODE.
     */
    public void CallBack(Intent intent) {
        // A missing CMDTYPE reads as 0 and falls to default, so an intent without extras reaches
        // neither native callback.
        switch (intent.getIntExtra("CMDTYPE", 0)) {
        case 2:
            nativeWxLoginCallBack(intent.getStringExtra("WXCODE"));
            break;
        case 10:
            // A missing RESCODE is passed on as 0.
            nativeWxShareCallBack(intent.getIntExtra("RESCODE", 0));
            break;
        default:
            break;
        }
    }

    /**
     * Called by the native layer to ask for a WeChat login.
     */
    public static void loginWx() {
        Intent intent = new Intent(instance, WXEntryActivity.class);
        intent.putExtra("CMDTYPE", 1);
        instance.startActivity(intent);
    }

    public static native void nativeHideLoadingCallBack();

    public static native void nativeWxLoginCallBack(String code);

    public static native void nativeWxShareCallBack(int result);
}
