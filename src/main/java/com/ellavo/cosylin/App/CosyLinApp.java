/*
 * Sets up the process-wide application object: it stores a static application context, installs
 * crash and push handling, and exposes static helpers that read login preferences and package
 * version data. Custom push messages arrive through the PushAgent message handler, which first
 * tries to post a local notification via showNotificationBar and then passes the payload to
 * MsgManager. Payloads whose title is not the server marker are first wrapped into a message JSON
 * with a locally counted id. Every static getter that reads context needs onCreate to have run
 * first. isDebugVersion caches the version code, and an even code switches server addresses and
 * the certificate name to the test set.
 */
package com.ellavo.cosylin.App;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.ellavo.cosylin.CrashHandler;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.R;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CosyLinApp extends Application {
    private static final String TAG = "CosyLinApp";
    /**
     * Push title that sends a custom payload to MsgManager unchanged; any other title gets the
     * payload wrapped into a new message JSON first.
     */
    private static final String FROM_LLWNAT_SERVER = "FROM_LLWNAT_SERVER";

    private static CosyLinApp cosyLinAppInstance;
    /**
     * Assigned in onCreate; the static getters below dereference it, so calling them before
     * onCreate throws NullPointerException.
     */
    private static Context context;
    /**
     * Zero means the version code has not been read yet; isDebugVersion fills it on first use.
     */
    private static int mVersionCode = 0;
    /**
     * Null until setServer2IpAddress receives a non-null address.
     */
    private static String server2IpAddress;

    private static String deviceToken;
    public static String cid;
    public static boolean polling = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The running application itself, so callers can use it as a context.
        cosyLinAppInstance = this;
        context = getApplicationContext();

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(true);

        CrashHandler.getInstance().init(context);
        Log.e(TAG, "onCreate: mPushAgent.isRegistered();" + mPushAgent.isRegistered());
        String appKey = "YOUR_FEEDBACK_APP_KEY";
        FeedbackAPI.init(this, appKey);

        // Handles pass-through (custom) push messages and also builds the notification for
        // builder_id 1.
        UmengMessageHandler messageHandler = new UmengMessageHandler() {

            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {

                Log.e(TAG, "dealWithCustomMessage: " + msg.toString());
                Log.e(TAG, " message title : " + msg.title);

                // Runs for every custom message before routing; showNotificationBar itself returns
                // without posting unless the payload is JSON whose "to" matches the current
                // account.
                showNotificationBar(context, msg.custom);

                if (msg.title.equals(FROM_LLWNAT_SERVER)) {
                    MsgManager.instance().onMsgReceived(msg.custom, true);
                    Log.e(TAG, "dealWithCustomMessage: msg form push-server.example ");
                } else {
                    Log.e(TAG, "dealWithCustomMessage: msg form umeng ");
                    SharedPreferences share = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
                    // Ids for these messages count down from -1: the first message gets -1 and
                    // stores -2, the next gets -2 and stores -3. The counter is saved before the
                    // account check, so a dropped message still uses up an id.
                    int youmeng_id = share.getInt("YOUMEN_MSG_ID", -1);
                    SharedPreferences.Editor edit = share.edit();
                    edit.putInt("YOUMEN_MSG_ID", (youmeng_id - 1));
                    edit.apply();

                    String account = CosyLinApp.getAccount();
                    // With no stored account the message is discarded and MsgManager never sees
                    // it.
                    if (account.isEmpty())
                        return;

                    JSONObject js = new JSONObject();
                    try {
                        js.put("id", youmeng_id);
                        js.put("type", "evsystem");
                        js.put("title", "youmeng");
                        js.put("abstract", msg.title);
                        js.put("detail", msg.custom);
                        js.put("to", account);
                        js.put("stime", (System.currentTimeMillis() / 1000));
                        // An extra "title" key replaces the push title as the abstract.
                        if (msg.extra != null) {
                            if (msg.extra.containsKey("title")) {
                                String title = msg.extra.get("title");
                                js.put("abstract", title);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MsgManager.instance().onMsgReceived(js.toString(), true);
                }

                // new Handler() binds to the Looper of the calling thread. The posted task reports
                // the message to Umeng as both clicked and dismissed.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                        UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
                    }
                });
            }

            /**
             * 自定义通知栏样式的回调方法
             * */
            @Override
            public Notification getNotification(Context context, UMessage msg) {

                Notification mNotification;
                // Only builder_id 1 gets the custom RemoteViews layout; every other id falls back
                // to the SDK's default style.
                switch (msg.builder_id) {
                    case 1:
                        NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(context);
                        RemoteViews myNotificationView =
                                new RemoteViews(context.getPackageName(),
                                        R.layout.notification_view);
                        myNotificationView.setTextViewText(R.id.notification_title,
                                msg.title);
                        myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                        myNotificationView.setImageViewBitmap(R.id.notification_large_icon,
                                getLargeIcon(context, msg));
                        myNotificationView.setImageViewResource(R.id.notification_small_icon,
                                getSmallIconId(context, msg));
                        builder.setContent(myNotificationView)
                                .setContentTitle(msg.title)
                                .setSmallIcon(getSmallIconId(context, msg))
                                .setContentText(msg.text)
                                .setTicker(msg.ticker)
                                .setAutoCancel(true);

                        mNotification = builder.build();
                        // Assigns the custom layout directly on the built notification as well as
                        // through setContent.
                        mNotification.contentView = myNotificationView;
                        break;
                    default:
                        //其他builder_id使用默认样式
                        mNotification = super.getNotification(context, msg);
                        break;
                }
                return mNotification;
            }
        };
        mPushAgent.setMessageHandler(messageHandler);
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
    }

    /**
     * Parses the push payload, leaves if it is addressed to another account, derives the text, and
     * posts a notification that opens MainActivity with the type and sender as extras. Any JSON
     * error, including a non-JSON payload or a missing "to", ends the method with no notification.
     */
    private static void showNotificationBar(Context c, String msg) {

        Log.e(TAG, "dealWithCustomMessage: send notification");
        Log.e(TAG, "showNotificationBar: msg : " + msg);

        try {
            String from = null;
            String type = null;
            String title = null;
            String devName = null;
            String detail = null;
            String abstractFormServer = null;
            String account = getAccount();
            getVisitorID();

            JSONObject jsonObj = new JSONObject(msg);
            String to = jsonObj.getString("to");

            // getAccount returns "" when nothing is stored, so a payload only matches if its "to"
            // is also empty.
            if (!to.equals(account))
                return;

            if (jsonObj.has("from"))
                from = jsonObj.getString("from");

            if (jsonObj.has("type"))
                type = jsonObj.getString("type");

            if (jsonObj.has("title"))
                title = jsonObj.getString("title");

            if (jsonObj.has("fromName"))
                devName = jsonObj.getString("fromName");

            if (jsonObj.has("detail"))
                detail = jsonObj.getString("detail");

            if (jsonObj.has("abstract")) {
                abstractFormServer = jsonObj.getString("abstract");
                Log.e(TAG, "showNotificationBar: " + abstractFormServer);
            }

            // The detail is rebuilt only when fromName, type and abstract are all present;
            // otherwise the payload's own "detail" is shown.
            if (devName != null && type != null && abstractFormServer != null) {
                if (type.equals("state")) {
                    // The second space-separated word is taken as the state. For example, devName
                    // "Lamp" and abstract "relay break" give "break" and then "Lamp Off". Any
                    // other word, or a one-word abstract that is not "break", gives "Lamp On".
                    String[] stringArray = abstractFormServer.split(" ");
                    if (stringArray.length > 1)
                        abstractFormServer = stringArray[1];
                    if (abstractFormServer.equals("break"))
                        detail = devName + " Off";
                    else
                        detail = devName + " On";
                    Log.e(TAG, "showNotificationBar: state detail : " + detail);
                }
                if (type.equals("evtimer")) {
                    // Same rule as for "state", but the abstract is split on ':'; for example
                    // "t1:break" gives "break".
                    String[] stringArray = abstractFormServer.split(":");
                    if (stringArray.length > 1)
                        abstractFormServer = stringArray[1];
                    if (abstractFormServer.equals("break"))
                        detail = devName + " Off";
                    else
                        detail = devName + " On";
                    Log.e(TAG, "showNotificationBar: evtimer detail : " + detail);
                }

                // Uses the static application context rather than c to load the two string
                // resources around the device name.
                if (type.equals("leftOn"))
                    detail = context.getString(R.string.notification_text) + " " + devName + context.getString(R.string.notification_text01);
            }

            Intent intent = new Intent(c, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("type", type);
            intent.putExtra("cid", from);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so only
            // the newest type/cid extras reach MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
            builder.setSmallIcon(R.drawable.logo_small);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(detail);
            builder.setDefaults(Notification.DEFAULT_SOUND);

            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    NotificationManager mNotifyMgr;

    /**
     * Field initializers run before the constructor body, so this captures the handler that was
     * installed before this application's handler replaces it.
     */
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * 初始化一个自定义的处理器
     */
    public CosyLinApp() {
        // Prints the stack trace and then hands the crash to the captured previous handler, so the
        // platform's normal crash handling still runs.
        final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                CosyLinApp.this.defaultUEH.uncaughtException(thread, ex);
            }

        };
        // Installed during construction, which happens before onCreate and before
        // CrashHandler.init.
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

    public static Context getAppContext() {
        return context;
    }

    public static CosyLinApp getCosyLinAppInstance() {
        return cosyLinAppInstance;
    }

    public static String getHttpServerUrl() {
        // Test or production address resource, chosen by the parity of the version code.
        return isDebugVersion() ? context.getString(R.string.test_http_server_address) : context.getString(R.string.http_server_address);
    }

    public static String getHttpsServerUrl() {
        return isDebugVersion() ? context.getString(R.string.test_https_server_address) : context.getString(R.string.https_server_address_new);
    }

    public static void setServer2IpAddress(String address) {
        // A null address is ignored and the previously stored value is kept.
        if (address != null)
            server2IpAddress = address;
    }

    public static String getServer2IpAddress() {
        return server2IpAddress;
    }

    public static String getHttpsCertName() {
        return isDebugVersion() ? "testHttpsCert.pem" : "httpsCert.pem";
    }

    // 版本号为偶数时当成测试版本
    private static boolean isDebugVersion() {
        boolean ret = false;
        try {
            // Zero is the "not loaded" marker, so a real version code of 0 would be read again on
            // every call.
            if (mVersionCode == 0)
                mVersionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            // Even codes are test builds: 12 returns true, 13 returns false. If the package lookup
            // fails, ret stays false and production settings are used.
            if (mVersionCode % 2 == 0)
                ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    //获取用户账号
    public static String getAccount() {
        SharedPreferences share = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        // The IsVisitor flag chooses between the visitor id and the account key; either one yields
        // "" when it is absent.
        return isVisitor() ? share.getString("VisitorID", "") : share.getString("Account", "");
    }

    public static String getVisitorID() {
        return context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("VisitorID", "");
    }

    public static boolean isVisitor() {
        return context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getBoolean("IsVisitor", false);
    }

    //获取用户密码
    public static String getPassword() {
        return context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("Password", "");
    }

    //获取访客密码
    public static String getVisitorPassword() {
        return context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("Password_Visitor", "");
    }

    //获取安卓手机型号和版本
    public static String getAndroidVer() {
        // Format is "<model> Android <release>", separated by single spaces.
        return Build.MODEL + " " + "Android" + " " + Build.VERSION.RELEASE;
    }

    //APP的版本号
    public static String getAppVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns "0" if the package lookup fails.
        return String.valueOf(versionCode);
    }

    //APP的版本
    public static String getAppVer() {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns "" if the package lookup fails.
        return versionName;
    }

    public static void saveDeviceToken(String token) {
        // Held only in memory; it is null again after a process restart until it is saved once
        // more.
        deviceToken = token;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

}
