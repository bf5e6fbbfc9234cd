/*
 * Receives WeChat payment callbacks, shows the result code in a dialog on the game's activity and
 * returns to the game. Only type 5 responses do anything: other types leave this activity open,
 * and onReq ignores every request.
 */
package org.cocos2dx.ybmjgame.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.ybmjgame.CCXGame;
import org.cocos2dx.ybmjgame.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Log tag used for the errCode line in onResp.
	 */
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI wx_api;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("### WXEntryActivity.onCreate()");
		 wx_api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			wx_api.registerApp("YOUR_WX_APP_ID");
			Intent intent = getIntent();
			// Any WeChat response in the launching intent is delivered to onResp.
			wx_api.handleIntent(intent, this);
	}
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		wx_api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {	}

	@Override
	public void onResp(BaseResp resp) 
	{
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: pay response
		if (resp.getType() == 5) 
		{
			// Shown on the game, which comes back to the front: this activity finishes below.
			AlertDialog.Builder builder = new AlertDialog.Builder(CCXGame.instance);
    		builder.setTitle("result");
    		// The errCode is formatted into the pay_result_tip string through the game activity's
    		// resources.
    		builder.setMessage(CCXGame.instance.getString(R.string.pay_result_tip, String.valueOf(resp.errCode))); 
    		builder.show();

    		// No extras are added here, so the payment result reaches the user only through the
    		// dialog.
    		Intent intent = new Intent(this, CCXGame.class);
    		startActivity(intent);
    		finish();
		}
	}
}
