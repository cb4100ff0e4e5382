package com.alibaba.sdk.android.feedback.util;

/**
 * Stand-in for the Alibaba feedback SDK's unread-count callback
 * (com.alibaba.sdk.android.feedback.util.IUnreadCountCallback).
 */
public interface IUnreadCountCallback {
    void onSuccess(int count);

    void onError(int code, String info);
}
