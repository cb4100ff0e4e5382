package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK's UmengRegistrar (com.umeng.message.UmengRegistrar): gives the
 * device's registration id (device token), which PushAgent.enable stores, or null before that.
 */
public class UmengRegistrar {
    static final String PREFS = "umeng_push";
    static final String KEY_REGISTRATION_ID = "registration_id";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, null);
    }
}
