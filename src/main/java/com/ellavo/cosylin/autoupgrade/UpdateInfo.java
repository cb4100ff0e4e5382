package com.ellavo.cosylin.autoupgrade;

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
     * APK address "apkUrl". A missing version code throws JSONException.
     */
    public static UpdateInfo createFromJSONObject(JSONObject jsonObject) throws JSONException {
        return new UpdateInfo(jsonObject.getInt("apkVersionCode"),
                jsonObject.optString("apkUpdateMessage"),
                jsonObject.optString("apkUrl"));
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
