/*
 * Holds the status code and body text of a finished HTTP request. getResponseAsJSON parses that
 * body on each call; GameLink uses it to read the "status" and "des" fields of a reply.
 */
package me.gamelink;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GLHttpResponse {
    private int mCode;
    private String mResponseString;

    public GLHttpResponse(int code, String resp) {
        mCode = code;
        mResponseString = resp;
    }

    /**
     * 获取stateCode
     * @return
     */
    public int getCode() {
        return  mCode;
    }

    /**
     * 获取服务器返回的结果字符串
     * @return
     */
    public String getResponseString() {
        return mResponseString;
    }

    /**
     * 如果服务器返回的是JSON, 则可以使用此方法返回JSONObject
     * @return
     */
    public JSONObject getResponseAsJSON() {
        // Returns null when the body is null, empty or not a JSON object. In each case the parse
        // error is only printed, and GameLink reports a null result as a parse failure.
        JSONObject js = null;
        if (!TextUtils.isEmpty(mResponseString)) {
            try {
                js = new JSONObject(mResponseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return js;
    }
}
