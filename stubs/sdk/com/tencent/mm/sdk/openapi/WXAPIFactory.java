// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves; WeChat itself is not
// on this machine. sendReq keeps the last request and answers nothing. An answer comes as WeChat
// gives it, as an intent that starts the entry activity, with its fields under the keys below;
// handleIntent reads it and never makes one of its own.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    /** Type of a response (int); 1 is an auth response with a code and a state. */
    public static final String KEY_RESP_TYPE = "wxapi_resp_type";
    /** errCode of a response (int). */
    public static final String KEY_RESP_ERR_CODE = "wxapi_resp_err_code";
    /** Code and state of an auth response (String). */
    public static final String KEY_AUTH_CODE = "wxapi_auth_code";
    public static final String KEY_AUTH_STATE = "wxapi_auth_state";
    /** Type of a request from WeChat (int). */
    public static final String KEY_REQ_TYPE = "wxapi_req_type";

    /** The last request that the app sent, for a run to read. */
    public static volatile BaseReq lastSentReq;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true, even with WeChat absent; the real SDK returns false when WeChat is
                // not installed.
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent.hasExtra(KEY_RESP_TYPE)) {
                    handler.onResp(readResp(intent));
                    return true;
                }
                if (intent.hasExtra(KEY_REQ_TYPE)) {
                    final int type = intent.getIntExtra(KEY_REQ_TYPE, 0);
                    handler.onReq(new BaseReq() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Starts nothing, where the real SDK opens WeChat with the request.
                lastSentReq = req;
                return true;
            }
        };
    }

    private static BaseResp readResp(Intent intent) {
        final int type = intent.getIntExtra(KEY_RESP_TYPE, 0);
        BaseResp resp;
        if (type == SendAuth.TYPE) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(KEY_AUTH_CODE);
            auth.state = intent.getStringExtra(KEY_AUTH_STATE);
            resp = auth;
        } else {
            resp = new BaseResp() {
                @Override
                public int getType() {
                    return type;
                }
            };
        }
        // A response that names no errCode is not taken as a success.
        resp.errCode = intent.getIntExtra(KEY_RESP_ERR_CODE, -1);
        return resp;
    }
}
