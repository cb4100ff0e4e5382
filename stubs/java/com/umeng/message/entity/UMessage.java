package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Umeng push SDK's message entity (com.umeng.message.entity.UMessage): one pushed
 * message. It is built from the message JSON the push service delivers, shaped like the payload
 * of a Umeng push request:
 *
 *   {"msg_id": "...",
 *    "display_type": "custom" | "notification",
 *    "body": {"title": "...", "text": "...", "ticker": "...", "custom": "...", "builder_id": 1},
 *    "extra": {"key": "value", ...}}
 *
 * Every key is optional; a missing string is null and a missing builder_id is 0. "custom" may be
 * a string or a JSON object, which is kept as its JSON text.
 */
public class UMessage {
    public String msg_id;
    public String display_type;
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public int builder_id;
    public Map<String, String> extra;

    private final JSONObject raw;

    public UMessage(JSONObject json) throws JSONException {
        raw = json;
        msg_id = json.optString("msg_id", null);
        display_type = json.optString("display_type", null);
        JSONObject body = json.optJSONObject("body");
        if (body != null) {
            title = body.optString("title", null);
            text = body.optString("text", null);
            ticker = body.optString("ticker", null);
            custom = body.optString("custom", null);
            builder_id = body.optInt("builder_id", 0);
        }
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            extra = new HashMap<>();
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extra.put(key, extraJson.getString(key));
            }
        }
    }

    @Override
    public String toString() {
        return raw.toString();
    }
}
