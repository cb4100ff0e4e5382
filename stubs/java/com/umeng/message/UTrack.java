package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the Umeng push SDK's message tracking (com.umeng.message.UTrack): records each
 * click/dismiss report as a log line (tag "UTrack") and sends nothing over the network.
 */
public class UTrack {
    private static final String TAG = "UTrack";
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage msg) {
        Log.i(TAG, "trackMsgClick: " + msg.msg_id);
    }

    public void trackMsgDismissed(UMessage msg) {
        Log.i(TAG, "trackMsgDismissed: " + msg.msg_id);
    }
}
