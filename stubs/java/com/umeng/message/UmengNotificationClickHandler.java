package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the Umeng push SDK's notification click handler
 * (com.umeng.message.UmengNotificationClickHandler). The app subclasses it; PushAgent keeps the
 * instance the app sets.
 */
public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
