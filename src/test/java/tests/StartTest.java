/*
 * Checks what launching the game sends to the native layer. On launch, the bridge calls
 * setPackageName with the package name and cache directory, and calls init once. Each connectivity
 * broadcast is then reduced to a single network type and passed to notifyNetworkChanged.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import me.gamelink.GLJNICommand;
import me.gamelink.GameLink;

import org.cocos2dx.ybmjgame.CCXGame;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import stubs.NativeLayer;

public class StartTest extends BridgeTestCase {
    @Test
    public void launchingTheGameStartsTheBridge() {
        // This upload is sent before any activity exists. The empty dispatchJNIEvent list checked
        // below shows it produces no event, even after launch.
        GameLink.invoke(GLJNICommand.UPLOAD_FILE, 0, 0, bytes("/sdcard/a.opus"), null, bytes("early"));

        CCXGame game = startGame();

        // setPackageName gets two arguments: the package name, then the absolute cache path.
        List<Object> expected = Arrays.<Object>asList(game.getPackageName(), game.getCacheDir().getAbsolutePath());
        assertEquals("org.cocos2dx.ybmjgame", game.getPackageName());
        assertEquals(expected, NativeLayer.calls("setPackageName").get(0).args);
        assertEquals(1, NativeLayer.calls("init").size());
        assertTrue(NativeLayer.calls("dispatchJNIEvent").isEmpty());
    }

    @Test
    public void connectivityBroadcastReachesTheNativeLayer() {
        CCXGame game = startGame();
        ConnectivityManager manager = game.getSystemService(ConnectivityManager.class);

        // Whenever mobile is connected the type is 2, whatever wifi does. Wifi alone gives 1, and
        // nothing connected gives 0.
        assertEquals(2, networkTypeSent(manager, true, true));
        assertEquals(2, networkTypeSent(manager, true, false));
        assertEquals(1, networkTypeSent(manager, false, true));
        assertEquals(0, networkTypeSent(manager, false, false));
    }

    private static Object networkTypeSent(ConnectivityManager manager, boolean mobile, boolean wifi) {
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        // The bridge's receiver runs only when the main looper is idled.
        CCXGame.instance.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        List<NativeLayer.Call> sent = NativeLayer.calls("notifyNetworkChanged");
        // Each broadcast adds one notifyNetworkChanged call, so the last call is the one for this
        // state.
        return sent.get(sent.size() - 1).arg(0);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Arguments: detailed state, network type, subtype 0, available, and a coarse state that
        // matches the detailed one.
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
