/*
 * Drives the app's message features end to end under Robolectric: each test logs an account in on
 * a launched MainActivity, has the cloud or the push SDK deliver messages, then checks the tab
 * badge, the message list and detail screens, what MsgManager has stored, the notification posted
 * under id 1 and the cloud's unread set for the account. Setup wipes both accounts' message
 * databases, empties MsgManager's listener list and routes every cloud push through
 * PushAgent.deliver as a custom UMessage; teardown removes that route. Helpers build server
 * messages as JSON, wrap them as push messages, open screens, and simulate taps, long presses and
 * notification taps. Most steps call Phone.idle or layOut before asserting so posted work and list
 * rows have caught up.
 */
package com.ellavo.cosylin;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ellavo.cosylin.MessageUI.MsgDetailFragment;
import com.ellavo.cosylin.MessageUI.MsgFragment;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import standin.CloudServer;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: loaded at login, the message tab and badge, detail, read, delete, push and notifications. */
public class MessageTest extends AppTestBase {
    private static final String ANN = "msg-ann@example.com";
    private static final String BOB = "msg-bob@example.com";
    /**
     * Password both accounts are registered with in setup; loggedIn always signs in with it.
     */
    private static final String PW = "secret12";

    /**
     * Application context, set in setup and used for push delivery and for reaching the
     * notification manager.
     */
    private Context app;

    @Before
    public void wirePush() {
        app = RuntimeEnvironment.getApplication();
        for (String account : new String[]{ANN, BOB}) {
            // Each account has its own message database named after the account; deleting it and
            // its journal keeps stored messages and read flags from an earlier test out of this
            // test's counts. A missing file is simply not deleted.
            new File("/data/data/com.ellavo.cosylin/databases/" + account + "Msg.db").delete();
            new File("/data/data/com.ellavo.cosylin/databases/" + account + "Msg.db-journal").delete();
        }
        // A new process starts with no message listeners; earlier tests' screens are gone.
        MsgManager.instance().getList().clear();
        // The cloud pushes what it makes to the phone as the push service would.
        CloudServer.setPush((account, json) -> PushAgent.deliver(app, pushed("FROM_LLWNAT_SERVER", json)));
        // Both accounts exist so the cross-account test has a second target, but only the first
        // owns plug-1.
        cloud.addAccount(ANN, PW);
        cloud.addAccount(BOB, PW);
        cloud.addPlug(ANN, "plug-1", "Lamp");
    }

    @After
    public void unwirePush() {
        // Clearing the push route so tests run after this one start without it.
        CloudServer.setPush(null);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void loginLoadsUnreadMessagesAndShowsTheBadge() throws Exception {
        // These messages exist only at the cloud before login, so the badge can reach "2" only if
        // the login load fetches both as unread; waitFor polls because the badge may update after
        // logIn returns.
        cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        cloud.pushMessage(ANN, "evsystem", "plug-1", "online", "Lamp", "Lamp is online");
        MainActivity main = loggedIn(ANN);
        waitFor(() -> "2".equals(badge(main)));
        assertEquals(2, MsgManager.instance().loadSystemMessages().size());
    }

    @Test
    public void messageTabListsSystemMessagesNewestFirst() throws Exception {
        MainActivity main = loggedIn(ANN);
        // The stime values 1000, 3000 and 2000 give the newest-first order 12, then 11; message 13
        // is of type "state", so it stays out of the system list and the count is 2.
        deliverServer(message(11, ANN, "evsystem", "plug-1", "online", "Lamp", "Lamp is online", 1000));
        deliverServer(message(12, ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline", 3000));
        deliverServer(message(13, ANN, "state", "plug-1", "state", "relay open", "Lamp On", 2000));
        ListView list = openMessages(main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(12, ((MsgManager.Msg) list.getAdapter().getItem(0)).id());
        assertEquals(11, ((MsgManager.Msg) list.getAdapter().getItem(1)).id());
        assertTrue(Phone.screenTexts(main).contains("plug-1 Offline"));
    }

    @Test
    public void tappingAMessageOpensItsDetailAndMarksItRead() throws Exception {
        // The cloud's id is kept to check later that the read mark reached the cloud.
        int id = cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        MainActivity main = loggedIn(ANN);
        waitFor(() -> "1".equals(badge(main)));
        ListView list = openMessages(main);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle();
        assertNotNull(shown(main, MsgDetailFragment.class));
        assertTrue(Phone.screenTexts(main).contains("Device offline"));
        assertTrue(Phone.screenTexts(main).contains("Lamp is offline"));
        // The read mark reaches the cloud after the detail opens, so the unread set is polled
        // rather than checked once.
        waitFor(() -> !cloud.unreadMessages(ANN).contains(id));

        click(main, R.id.frag_msg_detail_btn_return);
        assertNotNull(shown(main, MsgFragment.class));
        // With the only message read, the tab badge is hidden, and the row's unread flag becomes
        // INVISIBLE rather than gone.
        assertFalse(visible(main.findViewById(R.id.tab_message_tag)));
        assertEquals(View.INVISIBLE, openMessages(main).getChildAt(0)
                .findViewById(R.id.message_list_item_flag).getVisibility());
    }

    @Test
    public void longPressDeletesOneMessageWithoutOpeningIt() throws Exception {
        int first = cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        cloud.pushMessage(ANN, "evsystem", "plug-1", "online", "Lamp", "Lamp is online");
        MainActivity main = loggedIn(ANN);
        waitFor(() -> "2".equals(badge(main)));
        ListView list = openMessages(main);
        // The test does not fix which of the two rows comes first, so it looks up the row holding
        // the first message by its id.
        int pos = ((MsgManager.Msg) list.getAdapter().getItem(0)).id() == first ? 0 : 1;
        longPress(list.getChildAt(pos));
        // A long press must not open the detail; it only shows the delete dialog.
        assertNull(shown(main, MsgDetailFragment.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Delete this message?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(1, list.getAdapter().getCount());
        // The remaining message is still unread, so the badge drops from "2" to "1" rather than
        // hiding.
        assertEquals("1", badge(main));
        assertEquals(1, MsgManager.instance().loadSystemMessages().size());
        // Deleting also clears the message from the cloud's unread set, checked by polling.
        waitFor(() -> !cloud.unreadMessages(ANN).contains(first));
    }

    @Test
    public void cleanDeletesAllMessagesAfterTheDialog() throws Exception {
        cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        cloud.pushMessage(ANN, "evsystem", "plug-1", "online", "Lamp", "Lamp is online");
        MainActivity main = loggedIn(ANN);
        waitFor(() -> "2".equals(badge(main)));
        ListView list = openMessages(main);
        click(main, R.id.frag_messages_btn_clean);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Delete all messages?"));
        // The negative button cancels: both rows stay in the list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(2, list.getAdapter().getCount());

        // Second try confirms with the positive button, which empties the list, the store, the
        // badge and the cloud's unread set.
        click(main, R.id.frag_messages_btn_clean);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(visible(main.findViewById(R.id.tab_message_tag)));
        assertTrue(MsgManager.instance().loadSystemMessages().isEmpty());
        waitFor(() -> cloud.unreadMessages(ANN).isEmpty());
    }

    @Test
    public void aPushedMessageReachesTheOpenListTheBadgeAndTheNotificationBar() throws Exception {
        MainActivity main = loggedIn(ANN);
        ListView list = openMessages(main);
        // No message is pushed by hand here: taking the plug offline makes the cloud produce an
        // "offline" message, which reaches the phone through the route set up in setup and updates
        // the list already on screen.
        cloud.setPlugOnline("plug-1", false);
        Phone.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1", badge(main));
        Notification n = notification();
        assertEquals("offline", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lamp is offline", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationTextsFollowTheMessageType() throws Exception {
        loggedIn(ANN);
        // The notification text depends on the message type, as these asserts pin it: state
        // reports give "Lamp On" or "Lamp Off", a timer event is read from the part after the
        // colon in its abstract, a left-on message gets a fixed reminder, and a system message
        // with no plug shows its detail.
        cloud.report("plug-1", true, 40, 230, 0.2);
        assertEquals("Lamp On", text(notification()));
        cloud.report("plug-1", false, 0, 230, 0);
        assertEquals("Lamp Off", text(notification()));
        cloud.pushMessage(ANN, "evtimer", "plug-1", "timer", "Lamp:break", "Schedule ran");
        assertEquals("Lamp Off", text(notification()));
        cloud.pushMessage(ANN, "evtimer", "plug-1", "timer", "Lamp:open", "Schedule ran");
        assertEquals("Lamp On", text(notification()));
        cloud.pushMessage(ANN, "leftOn", "plug-1", "Left on", "Lamp", "Lamp is still on");
        assertEquals("Reminder: Lamp has been on for a long time.", text(notification()));
        cloud.pushMessage(ANN, "evsystem", null, "Welcome", "News", "Hello");
        assertEquals("Hello", text(notification()));
    }

    @Test
    public void aFiredScheduleSwitchesThePlugAndNotifies() throws Exception {
        MainActivity main = loggedIn(ANN);
        // A delay task for 2030-03-04 07:30 UTC that switches the plug on, as the add screen sends it.
        post(main, "/createPlan", new JSONObject().put("cid", "plug-1").put("planId", 0).put("start_time", 450)
                .put("start_action", 1).put("status", "true").put("year", 2030).put("month", 3).put("day", 4)
                .put("remark", "").put("type", "timer"));
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the seconds and milliseconds so the time lands exactly on the minute.
        at.clear();
        at.set(2030, Calendar.MARCH, 4, 7, 29);
        // Run at 07:29, one minute early: nothing fires, so no notification exists under id 1.
        cloud.runPlans(at.getTimeInMillis());
        Phone.idle();
        assertNull(shadowOf(notificationManager()).getNotification(1));
        // Advancing to 07:30 makes the plan fire, switching the plug on and posting "Lamp On".
        at.add(Calendar.MINUTE, 1);
        cloud.runPlans(at.getTimeInMillis());
        assertEquals("Lamp On", text(notification()));
        boolean timerEvent = false;
        // The fired plan must also leave an evtimer event with abstract "Lamp:open" among the
        // plug's stored messages.
        for (MsgManager.Msg m : MsgManager.instance().loadMessages(null, "plug-1")) {
            timerEvent |= "evtimer".equals(m.type()) && "Lamp:open".equals(m.abstracts());
        }
        assertTrue(timerEvent);
    }

    @Test
    public void tappingANotificationOpensThePlugsEventsOrTheMessageTab() throws Exception {
        MainActivity main = loggedIn(ANN);
        cloud.report("plug-1", true, 40, 230, 0.2);
        // Tapping a state-change notification opens the plug's event screen rather than the
        // message tab.
        tap(main, notification());
        assertNotNull(shown(main, EventFragment.class));
        assertTrue(Phone.screenTexts(main).contains("Device turned on"));
        // The events screen marks the plug's events read at the cloud (/setReadMsgs).
        waitFor(() -> cloud.unreadMessages(ANN).isEmpty());
        // A new event of the plug shows at the top of the open events.
        cloud.report("plug-1", false, 0, 230, 0);
        // layOut draws the new top row so its text can be found on screen.
        layOut(main);
        assertTrue(Phone.screenTexts(main).contains("Device turned off"));

        // An offline system message's notification leads to the message tab instead, and the event
        // screen is no longer shown.
        cloud.setPlugOnline("plug-1", false);
        tap(main, notification());
        assertNotNull(shown(main, MsgFragment.class));
        assertNull(shown(main, EventFragment.class));
    }

    @Test
    public void anAdministratorPushIsStoredAsTheCodeBuildsIt() throws Exception {
        MainActivity main = loggedIn(ANN);
        JSONObject extra = new JSONObject().put("title", "Maintenance tonight");
        // A push whose title is not the server's own title is stored by the app as its own
        // message, its abstract taken from the extra's "title".
        PushAgent.deliver(app, pushed("Notice", "The cloud is down from 2 to 3.", extra));
        Phone.idle();
        assertEquals("1", badge(main));
        MsgManager.Msg m = MsgManager.instance().loadSystemMessages().get(0);
        // Messages the app builds from such pushes get ids below zero, starting at -1, and the
        // stored title "youmeng".
        assertEquals(-1, m.id());
        assertEquals("youmeng", m.title());
        assertEquals("Maintenance tonight", m.abstracts());
        ListView list = openMessages(main);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle();
        assertTrue(Phone.screenTexts(main).contains("Maintenance tonight"));
        assertTrue(Phone.screenTexts(main).contains("The cloud is down from 2 to 3."));
        // Opening the detail set the flag to 1, the read value.
        assertEquals(1, MsgManager.instance().loadSystemMessages().get(0).flag());
    }

    @Test
    public void theDeviceListBadgeCountsThePlugsUnreadEvents() throws Exception {
        // The event is reported before login, so it must come from the login load.
        cloud.report("plug-1", true, 40, 230, 0.2);
        MainActivity main = loggedIn(ANN);
        // The row counts the events stored when it is drawn; the refresh draws it after the login's load.
        waitFor(() -> MsgManager.instance().getUnreadEventCount("plug-1") == 1);
        // The refresh button redraws the device list so the row picks up the stored count.
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> "1".equals(plugBadge(main)));
        // An administrator's message belongs to no plug and leaves the plug's count alone.
        PushAgent.deliver(app, pushed("Notice", "Hello", null));
        // A second plug event raises the row's count to 2, while the administrator message before
        // it does not.
        cloud.report("plug-1", false, 0, 230, 0);
        waitFor(() -> "2".equals(plugBadge(main)));
        assertEquals(2, MsgManager.instance().loadMessages(null, "plug-1").size());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theDetailFollowsTheKindOfSystemMessage() throws Exception {
        MainActivity main = loggedIn(ANN);
        deliverServer(message(21, ANN, "evsystem", "plug-1", "online", "Lamp", "Lamp is online", 4));
        deliverServer(message(22, ANN, "evsystem", "plug-1", "addDev", "addDev", "Lamp went to another account", 3));
        // An empty title still counts as an administrator push; its detail shows the administrator
        // heading.
        PushAgent.deliver(app, pushed("", "From the team", null));
        // Expected order of the rows: the push's own message first, then the two server messages
        // by stime, 4 before 3.
        String[][] shows = {{"Message from the administrator", "From the team"},
                {"Device online", "Lamp is online"}, {"Device added by another account", "Lamp went to another account"}};
        for (int pos = 0; pos < shows.length; pos++) {
            // The list is reopened on each pass because the previous pass left the detail and
            // returned.
            ListView list = openMessages(main);
            list.performItemClick(list.getChildAt(pos), pos, 0);
            Phone.idle();
            String screen = Phone.screenTexts(main);
            assertTrue(screen, screen.contains(shows[pos][0]) && screen.contains(shows[pos][1]));
            click(main, R.id.frag_msg_detail_btn_return);
        }
        // All three were opened, so nothing unread is left and the badge hides.
        assertFalse(visible(main.findViewById(R.id.tab_message_tag)));
    }

    @Test
    public void aRowShowsItsOwnMessageWhateverItsKind() throws Exception {
        MainActivity main = loggedIn(ANN);
        deliverServer(message(31, ANN, "evsystem", "plug-1", "online", "Lamp", "Lamp is online", 1000));
        openMessages(main);
        // A system message of another kind comes on top of the open list, into the row the first one had.
        deliverServer(message(32, ANN, "evsystem", "plug-1", "Welcome", "News", "Hello", 2000));
        layOut(main);
        assertTrue(Phone.screenTexts(main).contains("Hello"));
        // So does a plug's event of a kind the app does not know, on top of the open events.
        cloud.report("plug-1", true, 40, 230, 0.2);
        // The tap opens the plug's events so the next delivery lands on an open event list.
        tap(main, notification());
        deliverServer(message(33, ANN, "power", "plug-1", "power", "usage", "Lamp used 2 kWh", 3000));
        layOut(main);
        assertTrue(Phone.screenTexts(main).contains("Lamp used 2 kWh"));
    }

    @Test
    public void onlyTheLoggedInAccountsMessagesAreKept() throws Exception {
        // A message for the other account, pushed before login, must not be fetched into this
        // account's store.
        cloud.pushMessage(BOB, "evsystem", "plug-9", "online", "Fan", "Fan is online");
        MainActivity main = loggedIn(ANN);
        cloud.pushMessage(BOB, "evsystem", "plug-9", "offline", "Fan", "Fan is offline");
        // A message with an empty recipient is dropped.
        deliverServer(message(50, "", "evsystem", "plug-9", "online", "Fan", "nobody's", 1));
        // A message carrying only type, recipient, title and abstract, with no id, stime or
        // sender, is also dropped.
        deliverServer("{\"type\":\"evsystem\",\"to\":\"" + ANN + "\",\"title\":\"online\",\"abstract\":\"x\"}");
        cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        waitFor(() -> "1".equals(badge(main)));
        assertEquals(1, MsgManager.instance().loadSystemMessages().size());
        // Only the one valid message posted a notification.
        assertEquals(1, shadowOf(notificationManager()).size());
        // The other account's two messages stay unread at the cloud, so nothing here marked them
        // read.
        assertEquals(2, cloud.unreadMessages(BOB).size());
    }

    @Test
    public void aMessageDeliveredTwiceIsStoredOnce() throws Exception {
        int id = cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        MainActivity main = loggedIn(ANN);
        waitFor(() -> "1".equals(badge(main)));
        // Delivering the same id again neither adds a row nor raises the badge.
        deliverServer(message(id, ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline", 5));
        assertEquals("1", badge(main));
        assertEquals(1, openMessages(main).getAdapter().getCount());
        // Umeng's own messages get ids of their own, counting down.
        PushAgent.deliver(app, pushed("Notice", "One", null));
        PushAgent.deliver(app, pushed("Notice", "One", null));
        assertEquals("3", badge(main));
    }

    @Test
    public void theTabBadgeCountsUnreadSystemMessagesUpToNinetyNine() throws Exception {
        MainActivity main = loggedIn(ANN);
        assertFalse(visible(main.findViewById(R.id.tab_message_tag)));
        // A state message is not a system message and leaves the badge hidden.
        deliverServer(message(1, ANN, "state", "plug-1", "state", "relay open", "Lamp On", 1));
        assertFalse(visible(main.findViewById(R.id.tab_message_tag)));
        // Ids 100 to 198 with stime 0 to 98: exactly 99 unread system messages.
        for (int i = 0; i < 99; i++) {
            deliverServer(message(100 + i, ANN, "evsystem", "plug-1", "online", "Lamp", "on", i));
        }
        assertEquals("99", badge(main));
        // A 100th message makes 100 unread, but the badge stays capped at "99".
        deliverServer(message(300, ANN, "evsystem", "plug-1", "online", "Lamp", "on", 300));
        assertEquals("99", badge(main));
        // Message 300 has the highest stime, so it is row 0; reading it leaves 99 unread and the
        // capped badge unchanged, and only the next read shows "98".
        read(main, 0);
        assertEquals("99", badge(main));
        read(main, 1);
        assertEquals("98", badge(main));
    }

    @Test
    public void readFlagsFollowTheIdsSign() throws Exception {
        int id = cloud.pushMessage(ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline");
        MainActivity main = loggedIn(ANN);
        waitFor(() -> "1".equals(badge(main)));
        // This push's message is newer than the cloud's, so it sits at row 0 and the cloud's
        // message at row 1.
        PushAgent.deliver(app, pushed("Notice", "Hello", null));
        // The push's own message (id below 0) is marked read on the phone only, the cloud's on both.
        read(main, 0);
        read(main, 1);
        waitFor(() -> cloud.unreadMessages(ANN).isEmpty());
        for (MsgManager.Msg m : MsgManager.instance().loadSystemMessages()) {
            assertEquals(1, m.flag());
        }
        assertFalse(visible(main.findViewById(R.id.tab_message_tag)));
        // A message the server sends again is unread again.
        deliverServer(message(id, ANN, "evsystem", "plug-1", "offline", "Lamp", "Lamp is offline", 7));
        assertEquals("1", badge(main));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity loggedIn(String account) throws Exception {
        // Starts MainActivity and signs in with the shared password; logIn comes from the shared
        // test base.
        MainActivity main = launch();
        logIn(main, account, PW);
        return main;
    }

    private ListView openMessages(MainActivity main) throws Exception {
        // Switches to the message tab and fails unless MsgFragment is shown; layOut then builds
        // the rows so callers can use getChildAt.
        click(main, R.id.tab_btn_message);
        MsgFragment f = shown(main, MsgFragment.class);
        assertNotNull(f);
        ListView list = (ListView) f.getView().findViewById(R.id.frag_messages_list);
        layOut(main);
        return list;
    }

    /** Opens the message at that place in the list, then goes back to the list. */
    private void read(MainActivity main, int pos) throws Exception {
        ListView list = openMessages(main);
        list.performItemClick(list.getChildAt(pos), pos, 0);
        Phone.idle();
        assertNotNull(shown(main, MsgDetailFragment.class));
        click(main, R.id.frag_msg_detail_btn_return);
    }

    private static String badge(MainActivity main) {
        // Returns null while the tag is hidden, so callers compare with "n".equals(...) and a
        // hidden badge counts as not shown.
        TextView tag = (TextView) main.findViewById(R.id.tab_message_tag);
        return tag.getVisibility() == View.VISIBLE ? tag.getText().toString() : null;
    }

    private static String plugBadge(MainActivity main) {
        // Lays out first so the device list has rows; findViewById returns the first row's tag, or
        // null before any row is drawn.
        layOut(main);
        TextView tag = (TextView) main.findViewById(R.id.device_list_item_message_tag);
        return tag == null || tag.getVisibility() != View.VISIBLE ? null : tag.getText().toString();
    }

    /** Presses the view past the long-press timeout, then lifts the finger, as a user does. */
    private static void longPress(View child) {
        int[] at = new int[2];
        child.getLocationInWindow(at);
        // Touches the centre of the view in window coordinates and dispatches from the root, so
        // the touch goes through the normal event path.
        float x = at[0] + child.getWidth() / 2f;
        float y = at[1] + child.getHeight() / 2f;
        View root = child.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, with 200 ms to spare, lets the long-click fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // The extra second lets the delete dialog that the long press opened finish showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's notification (it always posts under id 1). */
    private Notification notification() {
        // Idles first so a notification posted from queued work is already there; fails if none
        // exists.
        Phone.idle();
        Notification n = shadowOf(notificationManager()).getNotification(1);
        assertNotNull(n);
        return n;
    }

    private static String text(Notification n) {
        // Reads the body text, the part the tests compare against the message type.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the notification: its intent goes to the running activity, which is single-top. */
    private void tap(MainActivity main, Notification n) throws Exception {
        PendingIntent pi = n.contentIntent;
        pi.send();
        // Checks the pending intent started MainActivity with the single-top flag, then delivers
        // it to the running activity through onNewIntent as the system would.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, started);
        Phone.idle();
        // Idles and lays out so the screen the intent opened is drawn before the caller checks it.
        layOut(main);
    }

    /** A request as the app sends it with the logged-in token; fails on an error reply. */
    private static void post(MainActivity main, String path, JSONObject body) throws Exception {
        // Sends the body straight to the cloud with the activity's token and unique id as headers,
        // bypassing the app's screens.
        HttpURLConnection c = (HttpURLConnection) new URL(CloudServer.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("tk", main.getToken());
        c.setRequestProperty("id", main.getUniqueId());
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        // The cloud reports failure in an "error" header, so a 200 alone is not enough.
        assertNull(c.getHeaderField("error"));
    }

    private void deliverServer(String json) {
        // Delivers the JSON as the server's push and idles, so the store, list and badge have
        // updated before the caller asserts.
        PushAgent.deliver(app, pushed("FROM_LLWNAT_SERVER", json));
        Phone.idle();
    }

    private static String message(int id, String to, String type, String from, String title, String abstractText,
                                  String detail, long stime) throws Exception {
        // Builds a server message in the push payload form; fromName is always "Lamp", whatever
        // the sender.
        return new JSONObject().put("id", id).put("type", type).put("to", to).put("from", from)
                .put("title", title).put("abstract", abstractText).put("detail", detail).put("stime", stime)
                .put("fromName", "Lamp").toString();
    }

    private static UMessage pushed(String title, String custom) {
        // Shorthand for a push with no extra object.
        return pushed(title, custom, null);
    }

    /** A custom push message as the push service hands it to the SDK. */
    private static UMessage pushed(String title, String custom, JSONObject extra) {
        try {
            // display_type "custom" marks the payload as a custom message, with the text under
            // "custom" in the body.
            JSONObject body = new JSONObject().put("title", title).put("custom", custom);
            JSONObject m = new JSONObject().put("display_type", "custom").put("body", body);
            if (extra != null) {
                m.put("extra", extra);
            }
            return new UMessage(m);
        } catch (Exception e) {
            // JSONObject.put declares a checked exception; wrapping it lets the helper be used
            // inside lambdas and field initialisers.
            throw new RuntimeException(e);
        }
    }
}
