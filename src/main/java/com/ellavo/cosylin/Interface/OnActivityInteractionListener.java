package com.ellavo.cosylin.Interface;

import android.app.Activity;
import android.net.Uri;

/**
 * Allows an interaction in an activity to be communicated to a listener.
 */
public interface OnActivityInteractionListener {
    /**
     * 响应点击事件
     *
     * @param activity 触发点击事件的Activity
     * @param uri
     */
    void onActivityInteraction(Activity activity,Uri uri);
}
