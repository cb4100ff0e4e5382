/*
 * Sends Umeng analytics events through MobclickAgent.onEvent, each with a map of attributes. A
 * helper keeps one cached map whose base entry is Account. Each send method adds its own keys,
 * sends the event, then removes exactly those keys, so the map holds only Account again for the
 * next call on the same helper. Whichever of getMyUmengContact or getMyUmengContactForVisitor runs
 * first on an instance decides whether Account holds the login account or the visitor ID, and the
 * other getter reuses that map. sendUmengEvent() returns a new helper each time, so the cache
 * lasts only as long as that instance.
 */
package com.ellavo.cosylin.Helper;

import android.app.Activity;
import android.util.Log;

import com.ellavo.cosylin.App.CosyLinApp;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Umeng统计
 */
public class UmengEventHelper {
    public static final String KEY_UMENG_EVT_TRIGGER_REGISTER = "TriggerRegister";          //注册
    public static final String KEY_UMENG_EVT_CLICK_REGISTER = "ClickRegister";          //注册
    public static final String KEY_UMENG_EVT_INPUT_EMAIL = "InputEmail";          //注册
    public static final String KEY_UMENG_EVT_INPUT_PASSWORD = "InputPassword";          //注册
    public static final String KEY_UMENG_EVT_INPUT_SECURITY_CODE = "InputSecurityCode";          //注册

    public static final String KEY_UMENG_EVT_REGISTER_SUCCESS = "RegisterSuccess";          //注册成功
    public static final String KEY_UMENG_EVT_FIST_USE_VISITOR_MODE = "FistUseVisitorMode";          //首次使用自动游客模式
    /**
     * The attribute key under which the cached map stores the account or the visitor ID.
     */
    public static final String KEY_UMENG_CONTACT_INFO_ACCOUNT_TEXT = "Account";
    public static final String KEY_UMENG_EVENT_TIME = "time";
    public static final String KEY_UMENG_EVENT_VISITORID = "visitorID";
    public static final String KEY_UMENG_IMEI = "IMEI";
    public static final String KEY_UMENG_EVENT_REASON = "Reason";
    public static final String KEY_UMENG_EVENT_REASON_RESULTS = "results";
    public static final String KEY_UMENG_EVENT_REASON_TOUCH_SEVER = "touchSever";
    public static final String KEY_UMENG_EVENT_REASON_CONNECT_REMOTE = "connectRemote";
    public static final String KEY_UMENG_EVENT_REASON_LOCAL_REPLY = "localReply";
    public static final String KEY_UMENG_EVENT_FIND_DEVICE = "findDevice";
    public static final String KEY_UMENG_EVENT_CONNECT_LOCAL = "connectLocal";
    /**
     * Created lazily by the two getters and shared by every send method of this instance.
     */
    private Map<String, String> myUmengContact;

    /**
     * Returns a fresh helper, so helpers from separate calls never share a map.
     */
    public static UmengEventHelper sendUmengEvent() {
        UmengEventHelper event = new UmengEventHelper();
        return event;
    }

    public void setUmengEvent(String eventStrKey, String eventStrMsg, Activity activity) {
        Map<String, String> map = getMyUmengContact();
        // Reason is added only for a non-null message and removed afterwards under the same check,
        // so a later call on this helper does not send it again.
        if (eventStrMsg != null) {
            map.put(KEY_UMENG_EVENT_REASON, eventStrMsg);
        }

        MobclickAgent.onEvent(activity, eventStrKey, map);

        if (eventStrMsg != null) {
            map.remove(KEY_UMENG_EVENT_REASON);
        }
    }

    public void setUmengEventForConfig(String key, String findDevice, String connectLocal, String localReply,
                               String connectRemote, String touchSever, String results,
                               Activity activity, String time) {
        // A null visitor ID is sent as an empty string.
        String visitID = CosyLinApp.getVisitorID();
        if (visitID == null) {
            visitID = "";
        }
        Map<String, String> map = getMyUmengContact();
        map.put(KEY_UMENG_EVENT_VISITORID, visitID);
        map.put(KEY_UMENG_EVENT_TIME, time);
        map.put(KEY_UMENG_EVENT_FIND_DEVICE, findDevice);
        map.put(KEY_UMENG_EVENT_CONNECT_LOCAL, connectLocal);
        map.put(KEY_UMENG_EVENT_REASON_LOCAL_REPLY, localReply);
        map.put(KEY_UMENG_EVENT_REASON_CONNECT_REMOTE, connectRemote);
        map.put(KEY_UMENG_EVENT_REASON_TOUCH_SEVER, touchSever);
        map.put(KEY_UMENG_EVENT_REASON_RESULTS, results);

        MobclickAgent.onEvent(activity, key, map);

        // Removing these keys after sending keeps them out of the next event sent by this helper.
        map.remove(KEY_UMENG_EVENT_VISITORID);
        map.remove(KEY_UMENG_EVENT_TIME);
        map.remove(KEY_UMENG_EVENT_FIND_DEVICE);
        map.remove(KEY_UMENG_EVENT_CONNECT_LOCAL);
        map.remove(KEY_UMENG_EVENT_REASON_LOCAL_REPLY);
        map.remove(KEY_UMENG_EVENT_REASON_CONNECT_REMOTE);
        map.remove(KEY_UMENG_EVENT_REASON_TOUCH_SEVER);
        map.remove(KEY_UMENG_EVENT_REASON_RESULTS);
    }

    /**
     * Values go into the map as given, and unlike setUmengEventForConfig a null visitID is not replaced.
     */
    public void setUmengEventForValue(String key, String imei, String time, String visitID, Activity activity) {
        // Uses the account-based map, unless the visitor getter already built the map on this
        // helper.
        Map<String, String> map = getMyUmengContact();
        map.put(KEY_UMENG_EVENT_TIME, time);
        map.put(KEY_UMENG_IMEI, imei);
        map.put(KEY_UMENG_EVENT_VISITORID, visitID);

        MobclickAgent.onEvent(activity, key, map);

        map.remove(KEY_UMENG_EVENT_TIME);
        map.remove(KEY_UMENG_IMEI);
        map.remove(KEY_UMENG_EVENT_VISITORID);
    }

    public void setUmengEventForVisitor(String key, String imei, String time, String visitID, Activity activity) {
        // If this helper has not built its map yet, Account is set to the visitor ID; otherwise
        // the existing map and its Account value are kept.
        Map<String, String> map = getMyUmengContactForVisitor();
        map.put(KEY_UMENG_EVENT_TIME, time);
        map.put(KEY_UMENG_IMEI, imei);
        map.put(KEY_UMENG_EVENT_VISITORID, visitID);

        MobclickAgent.onEvent(activity, key, map);
        Log.e("Umeng", "setUmengEventForVisitor: " + key);
        map.remove(KEY_UMENG_EVENT_TIME);
        map.remove(KEY_UMENG_IMEI);
        map.remove(KEY_UMENG_EVENT_VISITORID);
    }

    public Map<String, String> getMyUmengContact() {
        if (myUmengContact == null) {
            myUmengContact = new HashMap<>();
            // CosyLinApp.getAccount() is read only once, when the map is first built, so a later
            // account change is not seen by this helper.
            myUmengContact.put(KEY_UMENG_CONTACT_INFO_ACCOUNT_TEXT, CosyLinApp.getAccount());
        }
        return myUmengContact;
    }

    public Map<String, String> getMyUmengContactForVisitor() {
        if (myUmengContact == null) {
            myUmengContact = new HashMap<>();
            // The visitor ID is likewise read once, when the map is built, and stays for the life
            // of this helper.
            myUmengContact.put(KEY_UMENG_CONTACT_INFO_ACCOUNT_TEXT, CosyLinApp.getVisitorID());
            Log.e("Umeng", "getMyUmengContactForVisitor: " + CosyLinApp.getVisitorID());
        }
        return myUmengContact;
    }
}
