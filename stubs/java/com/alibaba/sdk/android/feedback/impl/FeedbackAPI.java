package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Alibaba feedback SDK's entry point (com.alibaba.sdk.android.feedback.impl.FeedbackAPI).
 * The feedback conversation is kept in memory: what the user sends from FeedbackActivity and the
 * replies that arrive through deliverReply (the feedback service's side). The unread count is the
 * number of replies not yet shown on the feedback screen.
 */
public class FeedbackAPI {
    private static final String TAG = "FeedbackAPI";

    private static Application application;
    private static String appKey;
    private static JSONObject appExtInfo;
    private static final List<String> conversation = new ArrayList<>();
    private static int unreadReplies;

    public static void init(Application app, String key) {
        application = app;
        appKey = key;
    }

    public static void openFeedbackActivity() {
        Intent intent = new Intent(application, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        int count;
        synchronized (conversation) {
            count = unreadReplies;
        }
        callback.onSuccess(count);
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    /** A reply from the feedback service arrives; it stays unread until the feedback screen shows it. */
    public static void deliverReply(String text) {
        synchronized (conversation) {
            conversation.add("Reply: " + text);
            unreadReplies++;
        }
    }

    /** The user's feedback, with the picture attached to it (or null), joins the conversation. */
    static void send(String text, String picture) {
        synchronized (conversation) {
            conversation.add("Me: " + text + (picture == null ? "" : " [picture " + picture + "]"));
        }
        Log.i(TAG, "feedback sent (app key " + appKey + ", ext " + appExtInfo + "): " + text
                + (picture == null ? "" : ", picture " + picture));
    }

    /** The whole conversation, one entry a line; every reply counts as read from now on. */
    static String readConversation() {
        StringBuilder sb = new StringBuilder();
        synchronized (conversation) {
            for (String entry : conversation) {
                sb.append(entry).append('\n');
            }
            unreadReplies = 0;
        }
        return sb.toString();
    }
}
