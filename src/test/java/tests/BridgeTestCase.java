package tests;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.iflytek.cloud.SpeechRecognizer;

import me.gamelink.GLSpeechRecognizer;
import me.gamelink.GameLink;

import org.cocos2dx.ybmjgame.CCXGame;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import stubs.NativeLayer;

/**
 * Starts the app as Android does and drives the bridge as the native layer does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    private static final long TIMEOUT_MS = 30000;

    @Before
    public void resetBridge() {
        // GameLink and GLSpeechRecognizer keep static state between tests in one sandbox.
        ReflectionHelpers.setStaticField(GameLink.class, "instanceInited", false);
        ReflectionHelpers.setStaticField(GameLink.class, "mInstance", null);
        ReflectionHelpers.setStaticField(GLSpeechRecognizer.class, "mInstance", null);
        SpeechRecognizer.setHeardWords();
        NativeLayer.reset();
    }

    /** Launches the app's launcher activity, as Android does. */
    protected static CCXGame startGame() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, as a real launch would, not from a
        // bare intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        CCXGame game = Robolectric.buildActivity(CCXGame.class, launch).setup().get();
        idle();
        return game;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static byte[] bytes(String s) {
        // Null passes through as null, so invoke can hand GameLink a missing argument.
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    protected static void invoke(int command, long longArg1, String strArg1, String strArg2, String ukey) {
        // The second numeric argument is always 0 from these tests.
        GameLink.invoke(command, longArg1, 0, bytes(strArg1), bytes(strArg2), bytes(ukey));
        // Only main-looper work has run on return; events sent later must be waited for with
        // awaitEvent or awaitCall.
        idle();
    }

    /** Runs the main looper until the native layer has received the event, and returns it. */
    protected static NativeLayer.Call awaitEvent(int event) {
        return awaitCall("dispatchJNIEvent", 0, event);
    }

    /** Runs the main looper until the native layer has received the call with that argument. */
    protected static NativeLayer.Call awaitCall(String name, int index, Object value) {
        // The looper is idled on every pass with 5 ms sleeps between, so calls posted from other
        // threads get time to land.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            for (NativeLayer.Call call : NativeLayer.calls(name)) {
                // The value must match the boxed type exactly: Integer 200 never equals Long 200L.
                // A null argument at that index throws.
                if (call.arg(index).equals(value)) {
                    return call;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the native layer got no " + name + " with " + value + ": " + NativeLayer.calls);
        // Not reached, since fail throws; the return only satisfies the compiler.
        return null;
    }
}
