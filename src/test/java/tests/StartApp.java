package tests;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.NativeLayer;

/**
 * Starts the app (mvn test -Dtest=StartApp): launches the launcher activity as Android does, with
 * the connectivity broadcast that the system keeps sticky, and lets the main looper run; the native
 * layer's stand-in prints each call it receives.
 */
public class StartApp extends BridgeTestCase {
    @Test
    public void start() {
        // A receiver registered during start gets this sticky broadcast at once, as on a device
        // where the system keeps it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        startGame();
        System.out.println("the native layer received: " + NativeLayer.calls);
    }
}
