package me.gamelink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the speech recognizer's JSON results.
 */
public class JsonParser {
    /**
     * The text of one result, such as {"sn":1,"ls":true,"ws":[{"cw":[{"w":"你好"}]}]}: the first
     * candidate ("cw") of each word ("ws"), joined in order.
     * @return the text, or "" for JSON that cannot be read
     */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                // An empty "cw" array makes getJSONObject(0) throw, so a word without candidates
                // turns the whole result into "".
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            // Any missing key, non-object text or empty candidate list lands here, so one bad word
            // drops every word.
            return "";
        }
        return text.toString();
    }
}
