package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics). It records the page,
 * session and event calls the app makes as one log line each (tag "MobclickAgent") and sends
 * nothing over the network.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private static boolean activityDurationTrack = true;
    private static final Map<String, Long> pageStarts = new HashMap<>();

    public static void openActivityDurationTrack(boolean open) {
        activityDurationTrack = open;
        Log.i(TAG, "openActivityDurationTrack: " + open);
    }

    public static void onResume(Context context) {
        String name = context.getClass().getName();
        Log.i(TAG, "onResume: " + name);
        // With activity tracking on, each activity counts as a page of its own.
        if (activityDurationTrack) {
            onPageStart(name);
        }
    }

    public static void onPause(Context context) {
        String name = context.getClass().getName();
        Log.i(TAG, "onPause: " + name);
        if (activityDurationTrack) {
            onPageEnd(name);
        }
    }

    public static void onPageStart(String pageName) {
        synchronized (pageStarts) {
            pageStarts.put(pageName, System.currentTimeMillis());
        }
        Log.i(TAG, "onPageStart: " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Long start;
        synchronized (pageStarts) {
            start = pageStarts.remove(pageName);
        }
        if (start == null) {
            Log.i(TAG, "onPageEnd: " + pageName + " (no matching onPageStart)");
        } else {
            Log.i(TAG, "onPageEnd: " + pageName + " after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void onProfileSignIn(String account) {
        Log.i(TAG, "onProfileSignIn: " + account);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "onEvent: " + eventId + " " + attributes);
    }
}
