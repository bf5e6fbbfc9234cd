/*
 * Receives WeChat login, payment and share callbacks and passes their results back to the game
 * activity. onCreate sets up the WeChat API and hands it the launching intent; a CMDTYPE extra of
 * 1 from the game starts a login request. onNewIntent hands later intents to the same handler.
 * onResp turns each response into an intent for CCXGame, brings the game to the front, finishes
 * this activity and also passes that intent to CCXGame.instance.CallBack, so CCXGame.instance must
 * already exist.
 */
package org.cocos2dx.ybmjgame.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.ybmjgame.CCXGame;
import org.cocos2dx.ybmjgame.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
		
	private IWXAPI wx_api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("### WXEntryActivity.onCreate()");
        
        wx_api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wx_api.registerApp("YOUR_WX_APP_ID");
        
        Intent intent = getIntent();
        // handleIntent runs before the CMDTYPE check, so an intent carrying a WeChat response
        // reaches onResp. A missing CMDTYPE reads as 0 and does nothing more.
        wx_api.handleIntent(intent, this);
        switch(intent.getIntExtra("CMDTYPE", 0))
        {
        // 1: the game asks for a WeChat login
        case 1:
        	loginInWx();
        	break;
		default:
			break;
        }
    }
    
    public void loginInWx() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// onResp accepts an auth code only when the returned state ends with this marker.
		req.state = "dqmj_wx_sdk";
		wx_api.sendReq(req);
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest one.
		this.setIntent(intent);
		wx_api.handleIntent(intent, this);
	}
    
	@Override
	public void onReq(BaseReq arg0) 
	{
		System.out.print("resp-re--:");
		try
		{
			// The request's content is ignored: the game is just brought to the front, and any
			// failure to start it is swallowed.
			Intent intent = new Intent(this, CCXGame.class);	
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(intent);
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every branch, unknown types included, ends by starting the game with this intent; only a
		// successful auth or a share adds extras.
		Intent intent = new Intent(this, CCXGame.class);
		// 1: auth response
		if (resp.getType() == 1) 
		{
			int errCode = resp.errCode;
			 if(errCode ==0)
			 {
				 SendAuth.Resp auresp = (SendAuth.Resp)resp;
				 String code = auresp.code;
				 String state = auresp.state;
				 
				 // If the state does not match, the game is still started, but with no CMDTYPE.
				 if (state.endsWith("dqmj_wx_sdk")) 
				 {
					intent.putExtra("CMDTYPE", 2);
					intent.putExtra("WXCODE", code);
				 }
			 }
			 else if(errCode==-4)
			 {
				 // For errCode -4 or -2, only the loading indicator is hidden and the intent
				 // carries no extras.
				 CCXGame.nativeHideLoadingCallBack();
			 }
			 else if(errCode==-2)
			 {
				 CCXGame.nativeHideLoadingCallBack();
			 }
		} 
		// 5: pay response
		else if (resp.getType() == 5) 
		{
			CCXGame.nativeHideLoadingCallBack();
			// Shown on the game, which comes back to the front: this activity finishes below.
			AlertDialog.Builder builder = new AlertDialog.Builder(CCXGame.instance);
    		builder.setTitle(R.string.app_tip);
    		builder.setMessage(getString(R.string.pay_result_callback_msg, String.valueOf(resp.errCode))); 
    		builder.show();				
		}
		// 2: share response
		else if(resp.getType() == 2)
		{
			intent.putExtra("RESCODE", resp.errCode);
			intent.putExtra("CMDTYPE", 10);
			switch(resp.errCode)
			{
			  default:
				  break;
			}
		}
		startActivity(intent);
		finish();
		// For example, a successful login reaches CallBack with CMDTYPE 2 and WXCODE set to the
		// auth code.
		CCXGame.instance.CallBack(intent);
	}
	
}
