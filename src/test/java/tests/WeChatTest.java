/*
 * Checks the WeChat round trip. CCXGame.loginWx starts WXEntryActivity, which sends a SendAuth
 * request. WeChat's answers are built as intent extras for the entry activities. These make the
 * activities restart CCXGame with CMDTYPE extras and call the native callbacks. Payment answers
 * show a dialog. Each test starts the game first, so CCXGame.instance exists, then forgets the
 * launch calls.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.ybmjgame.CCXGame;
import org.cocos2dx.ybmjgame.wxapi.WXEntryActivity;
import org.cocos2dx.ybmjgame.wxapi.WXPayEntryActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import stubs.NativeLayer;

public class WeChatTest extends BridgeTestCase {
    @Before
    public void startTheGame() {
        startGame();
        NativeLayer.calls.clear();
    }

    /** Starts the activity as WeChat does with a response of its own. */
    private static <T extends Activity> T answered(Class<T> entry, int type, int errCode) {
        Intent intent = new Intent(CCXGame.instance, entry);
        intent.putExtra(WXAPIFactory.KEY_RESP_TYPE, type);
        intent.putExtra(WXAPIFactory.KEY_RESP_ERR_CODE, errCode);
        // Every built answer carries the same auth code and state. A different state is tried
        // separately.
        intent.putExtra(WXAPIFactory.KEY_AUTH_CODE, "code-42");
        intent.putExtra(WXAPIFactory.KEY_AUTH_STATE, "app_dqmj_wx_sdk");
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    private static Intent gameStartedBy(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CCXGame.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The latest dialog's title and message, and whether the activity that shows it is finishing. */
    private static List<Object> dialogShown() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog dialog = shadowOf(shown);
        // The dialog's context wraps the activity that shows it.
        Activity owner = (Activity) ((ContextWrapper) shown.getContext()).getBaseContext();
        return Arrays.<Object>asList(dialog.getTitle().toString(), dialog.getMessage().toString(), owner.isFinishing());
    }

    @Test
    public void loginRequestIsSentToWeChat() {
        // loginWx starts WXEntryActivity with CMDTYPE 1. Building that activity sends the request,
        // which the SDK records as lastSentReq.
        CCXGame.loginWx();

        Intent login = shadowOf(CCXGame.instance).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, login).setup();
        SendAuth.Req sent = (SendAuth.Req) WXAPIFactory.lastSentReq;
        assertEquals(Arrays.asList("snsapi_userinfo", "dqmj_wx_sdk"), Arrays.asList(sent.scope, sent.state));
    }

    @Test
    public void loginCodeReachesTheGame() {
        // Type 1 with error 0 is a successful login.
        WXEntryActivity entry = answered(WXEntryActivity.class, 1, 0);

        Intent game = gameStartedBy(entry);
        // The game is restarted with CMDTYPE 2 and the code, the native layer gets the code, and
        // the entry activity finishes.
        assertEquals(2, game.getIntExtra("CMDTYPE", 0));
        assertEquals("code-42", game.getStringExtra("WXCODE"));
        assertEquals(Arrays.<Object>asList("code-42"), NativeLayer.calls("nativeWxLoginCallBack").get(0).args);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginAnswerBranches() {
        Intent intent = new Intent(CCXGame.instance, WXEntryActivity.class);
        intent.putExtra(WXAPIFactory.KEY_RESP_TYPE, 1);
        intent.putExtra(WXAPIFactory.KEY_RESP_ERR_CODE, 0);
        intent.putExtra(WXAPIFactory.KEY_AUTH_STATE, "other_state");
        // A response with another state still brings the game up, but with no extras.
        assertNull(gameStartedBy(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get()).getExtras());

        // Error codes -4 and -2 also restart the game, and -1 restarts it with no extras.
        gameStartedBy(answered(WXEntryActivity.class, 1, -4));
        gameStartedBy(answered(WXEntryActivity.class, 1, -2));
        assertNull(gameStartedBy(answered(WXEntryActivity.class, 1, -1)).getExtras());

        // Exactly two of the four answers above call nativeHideLoadingCallBack, and none passes a
        // login code.
        assertEquals(2, NativeLayer.calls("nativeHideLoadingCallBack").size());
        assertTrue(NativeLayer.calls("nativeWxLoginCallBack").isEmpty());
    }

    @Test
    public void shareResultReachesTheGame() {
        // Type 2 is a share answer. Its error code, -2, reaches the game as RESCODE under CMDTYPE
        // 10.
        Intent game = gameStartedBy(answered(WXEntryActivity.class, 2, -2));

        assertEquals(10, game.getIntExtra("CMDTYPE", 0));
        assertEquals(-2, game.getIntExtra("RESCODE", 0));
        assertEquals(Arrays.<Object>asList(-2), NativeLayer.calls("nativeWxShareCallBack").get(0).args);
    }

    @Test
    public void payResultIsShown() {
        // A pay answer through WXEntryActivity hides the loading and shows "支付结果" with the code,
        // while the activity stays open.
        gameStartedBy(answered(WXEntryActivity.class, 5, 0));
        assertEquals(1, NativeLayer.calls("nativeHideLoadingCallBack").size());
        assertEquals(Arrays.<Object>asList("提示", "支付结果：0", false), dialogShown());

        // The pay activity shows its own title and message, brings the game back and finishes.
        WXPayEntryActivity pay = answered(WXPayEntryActivity.class, 5, -1);
        assertEquals(Arrays.<Object>asList("result", "微信支付结果：-1", false), dialogShown());
        gameStartedBy(pay);
        assertTrue(pay.isFinishing());

        // The pay activity ignores other answer types: it starts nothing and stays open.
        WXPayEntryActivity other = answered(WXPayEntryActivity.class, 1, 0);
        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(other.isFinishing());
    }

    @Test
    public void requestFromWeChatBringsTheGameUp() {
        Intent intent = new Intent(CCXGame.instance, WXEntryActivity.class);
        // This is a request from WeChat, not a response, and it still brings the game up in a new
        // task.
        intent.putExtra(WXAPIFactory.KEY_REQ_TYPE, 4);

        Intent game = gameStartedBy(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
