package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics). It records the page,
 * session and event calls the app makes as one log line each (tag "MobclickAgent") and sends
 * nothing over the network.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void openActivityDurationTrack(boolean open) {
        Log.i(TAG, "openActivityDurationTrack: " + open);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause: " + context.getClass().getName());
    }

    public static void onPageStart(String pageName) {
        Log.i(TAG, "onPageStart: " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.i(TAG, "onPageEnd: " + pageName);
    }

    public static void onProfileSignIn(String account) {
        Log.i(TAG, "onProfileSignIn: " + account);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "onEvent: " + eventId + " " + attributes);
    }
}
