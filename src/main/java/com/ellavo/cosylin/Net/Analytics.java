/*
 * Keeps analytics events in a local SQL store and uploads them as a JSON array to the server's
 * post-analytics path. postEvent always stores the event first, then sends it alone if a token and
 * unique id are given. postLocalEvent later sends every stored event in one request. The server's
 * reply lists event ids, and onRequestCompleted2 deletes those rows, so an event stays stored
 * until its id comes back. Events carry a random UUID and a UTC timestamp from the moment they are
 * built.
 */
package com.ellavo.cosylin.Net;

import android.text.TextUtils;

import com.ellavo.cosylin.Helper.SqlHelper;
import com.ellavo.cosylin.data.ServerError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics implements ServerRequest.IServerRequestListener2 {
    public final static String DELAY_TASK = "delay";
    public final static String REGULAR_TASK = "regular";

    public final static String PATH_POST_ANALYTICS = "/postAnalytics";
    /**
     * Eager singleton; it is also the listener passed to each upload request, so every reply ends
     * up in onRequestCompleted2.
     */
    private static final Analytics instance = new Analytics();

    private Event event;

    public final static String SMART_CONFIG = "smcfg";
    public final static String SMART_CONFIG_START = "smart_config_start";
    public final static String SMART_CONFIG_FAILED = "smart_config_failed";
    public final static String SMART_CONFIG_SUCCESS = "smart_config_success";
    public final static String APN_CONFIG = "apncfg";
    public final static String APN_CONFIG_START = "apn_config_start";
    public final static String APN_CONFIG_FAILED = "apncfg_failed";
    public final static String APN_CONFIG_SUCCESS = "apncfg_success";

    public static Analytics instance() {
        return instance;
    }

    /**
     * Only id, account, eventName, result, reason, timeStamp and startTime are sent; visitorID and
     * the connection-step fields stay local. With org.json a null value removes the key, so unset
     * fields are left out of the object rather than sent as null. Returns null when the event is
     * null or a put throws.
     */
    private JSONObject obj2JSONObject(Event event) {
        JSONObject obj = null;
        if (event == null) {
            return null;
        } else {
            obj = new JSONObject();
        }
        try {
            obj.put("id", event.getId());
            obj.put("account", event.getAccount());
            obj.put("eventName", event.getEventName());
            obj.put("result", event.getResult());
            obj.put("reason", event.getReason());
            obj.put("timeStamp", event.getTimeStamp());
            obj.put("startTime", event.getStartTime());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return obj;
    }

    /**
     * A single event still goes out as a one-element array, the same body shape postLocalEvent
     * sends, so the server and the reply handler treat both alike. The "events" tag is what
     * onRequestCompleted2 checks before deleting rows.
     */
    private void sendEvent(Event event, String token, String uniqueId) {
        if (event == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(uniqueId)) {
            return;
        }
        JSONArray jsonArr;
        JSONObject jsonObj = obj2JSONObject(event);

        if (jsonObj == null) {
            return;
        }

        jsonArr = new JSONArray();
        jsonArr.put(jsonObj);
        String jsonBody = jsonArr.toString();

        ServerRequest request = ServerRequest.newPostJSONRequest(this, token, uniqueId, PATH_POST_ANALYTICS, jsonBody);
        request.setTag("events");
        request.execute();
    }

    /**
     * Stored before any network call, so the event survives a failed or skipped upload and can be
     * resent by postLocalEvent.
     */
    private void saveEvent(Event event) {
        if (event == null) {
            return;
        }

        SqlHelper.saveEvent(event);
    }

    /**
     * Saving happens even without credentials; in that case the event just waits in the store for
     * a later postLocalEvent call.
     */
    public void postEvent(Event event, String token, String uniqueId) {
        if (event == null) {
            return;
        }
        saveEvent(event); //save event to local.

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uniqueId)) {
            return;
        }

        sendEvent(event, token, uniqueId);
    }

    /**
     * Resends the whole store in one body, including events already posted but not yet confirmed.
     * For example, three stored events give a three-element array. Nothing is sent when the store
     * is empty.
     */
    public void postLocalEvent(String token, String uniqueId) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uniqueId)) {
            return;
        }

        ArrayList<Event> eventArrayList = SqlHelper.loadEvents();
        if (eventArrayList.size() < 1)
            return;

        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj;
        for (Event e : eventArrayList) {
            jsonObj = obj2JSONObject(e);
            jsonArr.put(jsonObj);
        }

        String jsonBody = jsonArr.toString();
        ServerRequest request = ServerRequest.newPostJSONRequest(this, token, uniqueId, PATH_POST_ANALYTICS, jsonBody);
        request.setTag("events");
        request.execute();
    }

    private void deleteLocalEvent(String eventId) {
        if (eventId == "")
            return;

        SqlHelper.deleteEvent(eventId);
    }

    /**
     * Only successful replies to "events" requests are used. The body must be a JSON array of
     * event id strings, e.g. ["a1","b2"] deletes those two rows. Failed replies or a body that
     * fails to parse leave the store untouched, so those events are retried on the next
     * postLocalEvent.
     */
    @Override
    public void onRequestCompleted2(ServerRequest request, boolean success, ServerError respErr, String headers, String respBody) {
        if (request == null || !request.tag().equals("events") || !success) {
            return;
        }

        try {
            JSONArray respArr = new JSONArray(respBody);
            for (int i = 0; i < respArr.length(); i++) {
                String eventId = respArr.getString(i);
                deleteLocalEvent(eventId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain record of one analytics event. The chainable setters let callers fill it field by
     * field, and obj2JSONObject reads the getters when building the upload body.
     */
    public static class Event {
        private String id;
        private String timeStamp;
        private String account;
        private String visitorID;
        private String eventName;
        private String result;
        private String reason;
        private String startTime;
        private String findDevice;
        private String connectLocal;
        private String localReply;
        private String connectRemote;
        private String touchSever;

        /**
         * Leaves id and timeStamp null; builder() is the path that fills them for the no-argument
         * form.
         */
        public Event() {
        }

        public Event(String account, String eventName, String result, String reason, String startTime) {
            this.account = account;
            this.eventName = eventName;
            this.result = result;
            this.reason = reason;
            this.startTime = startTime;

            // The UUID is the key the server echoes back to confirm receipt and trigger deletion
            // of the stored row.
            this.id = UUID.randomUUID().toString();
            this.timeStamp = getUTCTime();
        }

        public Event(String account, String visitorID, String eventName) {
            this.account = account;
            this.visitorID = visitorID;
            this.eventName = eventName;

            this.id = UUID.randomUUID().toString();
            this.timeStamp = getUTCTime();
        }

        /**
         * Starting point for setter chains, e.g.
         * Event.builder().setAccount(a).setEventName(n).setResult(r).
         */
        public static Event builder() {
            Event event = new Event();

            event.setId(UUID.randomUUID().toString());
            event.setTimeStamp(getUTCTime());

            return event;
        }

        /**
         * Formats the current time in UTC with second precision as yyyy-MM-dd HH:mm:ss. A new
         * SimpleDateFormat is built per call, as that class is not thread-safe.
         */
        private static String getUTCTime() {
            final String FORMAT = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateAsString = sdf.format(new Date());

            return dateAsString;
        }

        /**
         * Each setter returns this so calls can be chained after builder().
         */
        public Event setId(String id) {
            this.id = id;
            return this;
        }

        public Event setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Event setAccount(String account) {
            this.account = account;
            return this;
        }

        public Event setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Event setResult(String result) {
            this.result = result;
            return this;
        }

        public Event setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Event setStartTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        public Event setFindDevice(String findDevice) {
            this.findDevice = findDevice;
            return this;
        }

        public Event setConnectLocal(String connectLocal) {
            this.connectLocal = connectLocal;
            return this;
        }

        public Event setLocalReply(String localReply) {
            this.localReply = localReply;
            return this;
        }

        public Event setConnectRemote(String connectRemote) {
            this.connectRemote = connectRemote;
            return this;
        }

        public Event setTouchSever(String touchSever) {
            this.touchSever = touchSever;
            return this;
        }

        public String getFindDevice() {
            return findDevice;
        }

        public String getConnectLocal() {
            return connectLocal;
        }

        public String getLocalReply() {
            return localReply;
        }

        public String getConnectRemote() {
            return connectRemote;
        }

        public String getTouchSever() {
            return touchSever;
        }

        public String getId() {
            return id;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getAccount() {
            return account;
        }

        public String getEventName() {
            return eventName;
        }

        public String getResult() {
            return result;
        }

        public String getReason() {
            return reason;
        }

        public String getStartTime() {
            return startTime;
        }
    }
}
