package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import java.security.SecureRandom;

/**
 * Stand-in for the Umeng push SDK's PushAgent (com.umeng.message.PushAgent, the 2.x API the app
 * uses). It keeps the handlers the app sets and, on enable, gives the device a registration id
 * (44 hex characters, kept in SharedPreferences "umeng_push" so later starts reuse it).
 *
 * Pushed messages reach the app through one entry, deliver(Context, UMessage), as the push
 * service's delivery would: on the main thread, a "custom" message goes to the message handler's
 * dealWithCustomMessage; any other message is a notification, built by the handler's
 * getNotification and posted to the NotificationManager.
 */
public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Context context;
    private boolean debugMode;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler notificationClickHandler;
    private int notificationId;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        // One agent per application (a test host makes a new application for each test).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public boolean isRegistered() {
        return UmengRegistrar.getRegistrationId(context) != null;
    }

    public void onAppStart() {
        Log.i(TAG, "onAppStart: " + context.getPackageName());
    }

    /** Registers the device (once; the id is kept) and tells the callback its registration id. */
    public void enable(IUmengRegisterCallback callback) {
        String registrationId = UmengRegistrar.getRegistrationId(context);
        if (registrationId == null) {
            byte[] bytes = new byte[22];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            registrationId = sb.toString();
            context.getSharedPreferences(UmengRegistrar.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(UmengRegistrar.KEY_REGISTRATION_ID, registrationId).apply();
        }
        if (debugMode) {
            Log.d(TAG, "enable: registration id " + registrationId);
        }
        if (callback != null) {
            callback.onRegistered(registrationId);
        }
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    /**
     * The push delivery: hands a pushed message to the app's message handler on the main thread.
     * Called from the main thread it runs at once; from any other thread it is posted to the main
     * looper.
     */
    public static void deliver(final Context context, final UMessage msg) {
        final PushAgent agent = getInstance(context);
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                agent.handle(msg);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    private void handle(UMessage msg) {
        if (debugMode) {
            Log.d(TAG, "deliver: " + msg);
        }
        if (messageHandler == null) {
            Log.w(TAG, "deliver: no message handler set, message dropped");
            return;
        }
        if ("custom".equals(msg.display_type)) {
            messageHandler.dealWithCustomMessage(context, msg);
            return;
        }
        Notification notification = messageHandler.getNotification(context, msg);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(++notificationId, notification);
        }
    }
}
