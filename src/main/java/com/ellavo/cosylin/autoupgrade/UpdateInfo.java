package com.ellavo.cosylin.autoupgrade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest app version as the update check reports it: its version code, the text shown to the
 * user and the address of the APK.
 */
public class UpdateInfo {
    private final int mVersionCode;
    private final String mUpdateMessage;
    private final String mUrl;

    public UpdateInfo(int versionCode, String updateMessage, String url) {
        mVersionCode = versionCode;
        mUpdateMessage = updateMessage;
        mUrl = url;
    }

    /**
     * Reads the keys of the /app/latest reply ("apkVersionCode", "apkUpdateMessage") plus the
     * APK address "apkUrl". A missing version code throws JSONException. A message sent as an
     * array of notes becomes one note a line.
     */
    public static UpdateInfo createFromJSONObject(JSONObject jsonObject) throws JSONException {
        String message = jsonObject.optString("apkUpdateMessage");
        JSONArray notes = jsonObject.optJSONArray("apkUpdateMessage");
        if (notes != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < notes.length(); i++) {
                sb.append(i == 0 ? "" : "\n").append(notes.getString(i));
            }
            message = sb.toString();
        }
        return new UpdateInfo(jsonObject.getInt("apkVersionCode"), message, jsonObject.optString("apkUrl"));
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getUpdateMessage() {
        return mUpdateMessage;
    }

    public String getUrl() {
        return mUrl;
    }
}
