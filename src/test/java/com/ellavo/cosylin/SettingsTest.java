/*
 * Drives the app under Robolectric to check the settings tab and its pages, the feedback screen's
 * picture sources, the main menu, the update manager, analytics upload, the offline-plug dialog
 * and the uncaught-exception handler. Most tests start from loggedIn or settings, which add an
 * account to the cloud, launch MainActivity and log in. They then act through clicks, back presses
 * and dialog buttons, idling the main looper so fragments and dialogs settle before each
 * assertion. The cloud's state (accounts, latest app, plugs, tokens) is set before the actions
 * that read it, so the order of setup calls matters.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.impl.FeedbackActivity;
import com.alibaba.sdk.android.feedback.util.FileUtils;
import com.ellavo.cosylin.Helper.SqlHelper;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.SettingUI.AboutFragment;
import com.ellavo.cosylin.SettingUI.AlexaFragment;
import com.ellavo.cosylin.SettingUI.MyAccountNewsFragment;
import com.ellavo.cosylin.SettingUI.SettingFragment;
import com.ellavo.cosylin.data.ServerError;
import com.ellavo.cosylin.autoupgrade.DownloadIntentService;
import com.ellavo.cosylin.autoupgrade.UpdateManager;
import com.ellavo.cosylin.google_home.GoogleHomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.CloudServer;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab and its pages, feedback, measure, the guide, updates, analytics, the offline dialog, crashes. */
public class SettingsTest extends AppTestBase {
    /**
     * Account used by every test here that logs in; each test pairs it with the same password
     * wherever the account is added and used.
     */
    private static final String ANN = "ann@example.com";

    /**
     * Adds the account to the cloud first so the login that follows can succeed, then launches
     * MainActivity and logs in, returning it on the main screen.
     */
    private MainActivity loggedIn() throws Exception {
        cloud.addAccount(ANN, "secret12");
        MainActivity main = launch();
        logIn(main, ANN, "secret12");
        return main;
    }

    /**
     * Builds on loggedIn and switches to the settings tab, failing at once if SettingFragment is
     * not the fragment shown, so callers start from a known page.
     */
    private MainActivity settings() throws Exception {
        MainActivity main = loggedIn();
        click(main, R.id.tab_btn_setting);
        assertNotNull(shown(main, SettingFragment.class));
        return main;
    }

    /**
     * Presses back and then idles the main looper, so the fragment change or dialog the key
     * triggers has finished before the caller checks it.
     */
    private static void back(MainActivity main) {
        main.onBackPressed();
        Phone.idle();
    }

    /**
     * Clicks one of an AlertDialog's buttons, given as a DialogInterface.BUTTON_* constant, then
     * idles; a dialog that is not an AlertDialog fails the cast with ClassCastException.
     */
    private static void tap(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Phone.idle();
    }

    /**
     * Returns the latest dialog only while it is still on screen; a dismissed one counts as none,
     * which lets waitFor loops notice when a new dialog appears.
     */
    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    // ------------------------------------------------------------------ settings tab

    @Test
    public void aNewerAppBadgesTheTabAndAboutShowsItsNotes() throws Exception {
        // Version code 2 is above the installed app's 1, so the badge appears once the check
        // returns, and the two notes become the numbered lines in About.
        cloud.setLatestApp(2, "2.0", "Faster start", "Fixes");
        MainActivity main = loggedIn();
        waitFor(() -> visible(main.findViewById(R.id.tab_setting_tag)));
        click(main, R.id.tab_btn_setting);
        // Opening the settings tab clears the tab-bar badge, while the settings page keeps its own
        // badge.
        assertFalse(visible(main.findViewById(R.id.tab_setting_tag)));
        assertTrue(visible(main.findViewById(R.id.frag_setting_tab_setting_tag)));
        assertEquals(ANN, text(main, R.id.my_news_account_textV));

        click(main, R.id.frag_setting_about_view);
        assertNotNull(shown(main, AboutFragment.class));
        // With a newer version known, About shows the current and newest version lines and the
        // tips view.
        assertEquals("Current version: 1.0", text(main, R.id.frag_about_app_version));
        assertEquals("Newest version: 2.0", text(main, R.id.frag_about_app_version_new));
        assertTrue(text(main, R.id.news_list).contains("1. Faster start"));
        assertTrue(text(main, R.id.news_list).contains("2. Fixes"));
        assertTrue(visible(main.findViewById(R.id.tips)));
        click(main, R.id.frag_about_btn_return);
        assertNotNull(shown(main, SettingFragment.class));
    }

    @Test
    public void theSameVersionShowsNoBadgeAndAboutSaysItIsNewest() throws Exception {
        // Code 1 equals the installed version, so no badge appears and About shows the app name
        // with its version instead of the current/newest pair.
        cloud.setLatestApp(1, "1.0");
        MainActivity main = settings();
        // Waits until MainActivity has stored the checked code, so the missing badge is not
        // asserted before the check has returned.
        waitFor(() -> main.getmNewVersionCode() == 1);
        assertFalse(visible(main.findViewById(R.id.frag_setting_tab_setting_tag)));
        click(main, R.id.frag_setting_about_view);
        assertEquals("CosyLin 1.0", text(main, R.id.frag_about_app_version));
        assertEquals(main.getString(R.string.there_is_newest_ver), text(main, R.id.news_list));
        assertFalse(visible(main.findViewById(R.id.tips)));
        back(main);
        assertNotNull(shown(main, SettingFragment.class));
    }

    @Test
    public void theAccountRowOpensMyAccountAndBackAsksBeforeExiting() throws Exception {
        MainActivity main = settings();
        click(main, R.id.frag_my_news_view);
        assertNotNull(shown(main, MyAccountNewsFragment.class));
        back(main);
        assertNotNull(shown(main, SettingFragment.class));

        // Back on the settings page asks before exiting: the negative button keeps the activity
        // open, the positive one finishes it.
        back(main);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.frag_main_exit_app), shadowOf(exit).getTitle().toString());
        tap(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        back(main);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void faqAlexaAndGoogleHomeOpenAndGoBack() throws Exception {
        MainActivity main = settings();
        click(main, R.id.frag_setting_FAQ);
        assertNotNull(shown(main, FAQFragment.class));
        // The FAQ page hides the tab bar; both its return button and the back key bring settings
        // back.
        assertFalse(visible(main.findViewById(R.id.tab_bar)));
        click(main, R.id.frag_faq_btn_return);
        assertNotNull(shown(main, SettingFragment.class));
        click(main, R.id.frag_setting_FAQ);
        back(main);
        assertNotNull(shown(main, SettingFragment.class));

        click(main, R.id.frag_alexa_integration_view);
        assertNotNull(shown(main, AlexaFragment.class));
        back(main);
        assertNotNull(shown(main, SettingFragment.class));

        // The first open of Google Home takes the back key too.
        click(main, R.id.google_home_entry);
        assertNotNull(shown(main, GoogleHomeFragment.class));
        back(main);
        assertNotNull(shown(main, SettingFragment.class));
        click(main, R.id.google_home_entry);
        click(main, R.id.frag_google_home_return);
        assertNotNull(shown(main, SettingFragment.class));
        // Leaving through the return button brings the tab bar back.
        assertTrue(visible(main.findViewById(R.id.tab_bar)));
    }

    // ------------------------------------------------------------------ feedback

    @Test
    public void aFeedbackReplyBadgesSettingsAndFeedbackTakesAPicture() throws Exception {
        // The reply is delivered before login, so the unread count read afterwards is 1 and badges
        // both the tab and the feedback row.
        FeedbackAPI.deliverReply("We fixed it");
        MainActivity main = loggedIn();
        waitFor(() -> visible(main.findViewById(R.id.tab_setting_tag)));
        click(main, R.id.tab_btn_setting);
        assertTrue(visible(main.findViewById(R.id.feedback_tag)));

        click(main, R.id.frag_setting_feedback_view);
        // The row's badge clears as soon as the feedback row is tapped.
        assertFalse(visible(main.findViewById(R.id.feedback_tag)));
        Activity feedback = Phone.openStarted(main);
        assertTrue(feedback instanceof FeedbackActivity);
        View root = feedback.getWindow().getDecorView();
        // FeedbackAPI prefixes each delivered reply with "Reply: ", which is how the conversation
        // view shows it.
        assertTrue(((TextView) root.findViewWithTag("feedback_conversation")).getText().toString()
                .contains("Reply: We fixed it"));
        TextView attachment = (TextView) root.findViewWithTag("feedback_attachment");

        // Camera: a fresh file under the feedback image folder, handed to the media store.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        root.findViewWithTag("feedback_attach").performClick();
        // Item 0 of the attach chooser is the camera; item 1, used below, is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(4001, camera.requestCode);
        // MediaProvider.call records each path it receives, so the first entry is the new photo
        // file, and its answer to that first call, uri(1), must be the camera's EXTRA_OUTPUT.
        String photo = media.scanned.get(0);
        assertTrue(photo.startsWith(FileUtils.IMAGE_DIR + "/") && new File(photo).exists());
        assertEquals(media.uri(1), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Until a picture comes back, the attachment label shows the choosing text for either
        // source.
        assertEquals("Choosing a picture...", attachment.getText().toString());

        // Gallery.
        root.findViewWithTag("feedback_attach").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        assertEquals("Choosing a picture...", attachment.getText().toString());
    }

    /** The phone's media store, to which a camera intent's file address goes (Intent.migrateExtraStreamToClipData). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Paths received by call, in order; the list's size after each add numbers the uri
         * returned, so the first path maps to media/1.
         */
        final List<String> scanned = new ArrayList<>();

        /**
         * Content address of the n-th recorded file under external images.
         */
        Uri uri(int n) {
            return Uri.parse("content://media/external/images/media/" + n);
        }

        /**
         * Records the path argument and answers with EXTRA_STREAM set to the next numbered uri;
         * the method name and extras are ignored, so every call counts as a new file.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri(scanned.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the other overrides answer nothing,
            // since the test reaches this provider only through call.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ main menu

    @Test
    public void theMenuOpensMeasureAndTheGuideAndTheUserStaysLoggedIn() throws Exception {
        MainActivity main = loggedIn();
        // Measure is reached from the main menu and returns to MainFragment both by back and by
        // its own return button.
        click(main, R.id.frag_main_btn_men);
        click(main, R.id.frag_main_menu_measure);
        assertNotNull(shown(main, MeasureRefineFragment.class));
        back(main);
        assertNotNull(shown(main, MainFragment.class));
        click(main, R.id.frag_main_btn_men);
        click(main, R.id.frag_main_menu_measure);
        click(main, R.id.frag_measure_refine_btn_return);
        assertNotNull(shown(main, MainFragment.class));

        click(main, R.id.frag_main_btn_men);
        click(main, R.id.frag_main_menu_guied);
        Activity guide = Phone.openStarted(main);
        assertTrue(guide instanceof AppGuideActivity);
        click(guide, R.id.app_guide_next);
        click(guide, R.id.app_guide_start);
        // The guide's result is handed back to main; the session from logIn survives it, so
        // MainFragment shows and LoginFragment does not.
        Phone.returnResult(guide, main);
        assertNotNull(shown(main, MainFragment.class));
        assertNull(shown(main, LoginFragment.class));
    }

    // ------------------------------------------------------------------ update manager

    @Test
    public void theUpdateManagerOffersANewerAppAndDownloadsIt() throws Exception {
        // Code 3 is above the installed 1, so the check offers an update whose message is the two
        // notes joined by a newline.
        cloud.setLatestApp(3, "3.0", "Faster start", "Fixes");
        MainActivity main = launch();
        // startCheck asks the cloud's latest-app address; the offer dialog arrives later, hence
        // the wait that follows.
        new UpdateManager(main, CloudServer.baseUrl() + "/app/latest").startCheck();
        waitFor(() -> latestDialog() != null);
        AlertDialog offer = (AlertDialog) latestDialog();
        assertEquals(main.getString(R.string.update_dlg_title), shadowOf(offer).getTitle().toString());
        assertEquals("Faster start\nFixes", shadowOf(offer).getMessage().toString());
        tap(offer, DialogInterface.BUTTON_POSITIVE);

        // Confirming starts DownloadIntentService; running it by hand with that intent writes
        // update.apk to external files and starts an install view of that file with the
        // package-archive MIME type.
        Intent download = shadowOf(main).getNextStartedService();
        assertEquals(DownloadIntentService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadIntentService.class, download).create().handleIntent();
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("CosyLin update package"));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A second check brings a new offer, told apart from the first dialog by reference;
        // declining it starts no service.
        new UpdateManager(main, CloudServer.baseUrl() + "/app/latest").startCheck();
        waitFor(() -> latestDialog() != null && latestDialog() != offer);
        tap(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void updateChecksRules() throws Exception {
        MainActivity main = launch();
        String url = CloudServer.baseUrl() + "/app/latest";

        // The same version code offers nothing.
        cloud.setLatestApp(1, "1.0", "Nothing new");
        new UpdateManager(main, url).startCheck();
        // Phone.waitFor returning false means no offer appeared within its limit.
        assertFalse(Phone.waitFor(() -> latestDialog() != null, 1500));

        // A newer one is not offered after stopCheck or discard.
        cloud.setLatestApp(2, "2.0", "New");
        UpdateManager stopped = new UpdateManager(main, url);
        stopped.startCheck();
        // stopCheck straight after startCheck, and discard on a second manager, both keep the
        // newer version from being offered.
        stopped.stopCheck();
        UpdateManager discarded = new UpdateManager(main, url);
        discarded.startCheck();
        discarded.discard();
        assertFalse(Phone.waitFor(() -> latestDialog() != null, 1500));

        // Discarded while the offer is open: confirming downloads nothing.
        UpdateManager late = new UpdateManager(main, url);
        late.startCheck();
        waitFor(() -> latestDialog() != null);
        // Discarding after the offer is up leaves the dialog showing, but its confirm button then
        // starts no download.
        late.discard();
        tap(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedService());

        // No update information at that address.
        new UpdateManager(main, CloudServer.baseUrl() + "/no/such/file").startCheck();
        // An address with no update information gives no offer.
        assertFalse(Phone.waitFor(() -> latestDialog() != null, 1000));
    }

    // ------------------------------------------------------------------ analytics

    private static boolean storedLocally(String id) {
        // Scans every event saved in the local SQL store for one with the given id.
        for (Analytics.Event e : SqlHelper.loadEvents()) {
            if (e.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean uploaded(String id) {
        // Looks through the cloud's record of uploaded events by their id field.
        for (Map<String, Object> e : cloud.uploadedEvents()) {
            if (id.equals(e.get("id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEventIsUploadedAndDeletedLocallyAndUmengHearsTheApp() throws Exception {
        MainActivity main = settings();
        // The test expects postEvent to store the event locally, then upload it, then delete the
        // local copy; the three checks follow that order.
        Analytics.Event event = new Analytics.Event(ANN, "smcfg", "success", "none", "2026-01-01 10:00:00");
        Analytics.instance().postEvent(event, main.getToken(), main.getUniqueId());
        assertTrue(storedLocally(event.getId()));
        waitFor(() -> uploaded(event.getId()));
        waitFor(() -> !storedLocally(event.getId()));
        // The newest uploaded entry carries this event's name and account.
        Map<String, Object> sent = cloud.uploadedEvents().get(cloud.uploadedEvents().size() - 1);
        assertEquals("smcfg", sent.get("eventName"));
        assertEquals(ANN, sent.get("account"));

        List<String> umeng = new ArrayList<>();
        // Gathers what the analytics agent logged under the MobclickAgent tag; login should have
        // produced a sign-in line with the account and opening settings a page start.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            umeng.add(item.msg);
        }
        assertTrue(umeng.contains("onProfileSignIn: " + ANN));
        assertTrue(umeng.contains("onPageStart: SettingPage"));
    }

    @Test
    public void eventsNotUploadedAreKeptAndGoAfterTheNextLogin() throws Exception {
        MainActivity main = loggedIn();
        Analytics.Event offline = new Analytics.Event(ANN, "apncfg", "failed", "no token", "t1");
        // With an empty token and unique id the event is not sent and stays stored.
        Analytics.instance().postEvent(offline, "", "");
        Analytics.Event refused = new Analytics.Event(ANN, "smcfg", "failed", "token gone", "t2");
        // Once tokens expire the upload is refused and a toast reports it, so this event also
        // stays stored.
        cloud.expireTokens();
        Analytics.instance().postEvent(refused, main.getToken(), main.getUniqueId());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(uploaded(offline.getId()) || uploaded(refused.getId()));
        assertTrue(storedLocally(offline.getId()) && storedLocally(refused.getId()));

        // The next start logs in by itself and sends both in one upload.
        MainActivity next = launch();
        // Waiting for MainFragment confirms the automatic login before checking the upload, and
        // the local deletion after it.
        waitFor(() -> shown(next, MainFragment.class) != null);
        waitFor(() -> uploaded(offline.getId()) && uploaded(refused.getId()));
        waitFor(() -> !storedLocally(offline.getId()) && !storedLocally(refused.getId()));
    }

    @Test
    public void aRequestRefusedForItsTokenReportsOnce() throws Exception {
        MainActivity main = loggedIn();
        // The expired token makes the request fail with ERR_TOKEN_EXPIRED; idling after the first
        // report checks that the callback does not fire a second time.
        cloud.expireTokens();
        List<ServerError> reports = new ArrayList<>();
        ServerRequest.newGetRequest((request, ok, error, headers, body) -> reports.add(error),
                main.getToken(), main.getUniqueId(), "/loadAccountInfo").execute();
        waitFor(() -> !reports.isEmpty());
        Phone.idle();
        assertEquals(1, reports.size());
        assertEquals(ServerError.ERR_TOKEN_EXPIRED, reports.get(0).getCode());
    }

    // ------------------------------------------------------------------ offline dialog

    private static void tapRow(MainActivity main) {
        // Clicks the first device row through the list's item click, as a tap on the row would.
        ListView list = (ListView) main.findViewById(R.id.frag_main_all_device_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    @Test
    public void anOfflinePlugShowsTheBottomDialogWhoseRefreshAlwaysEnds() throws Exception {
        // The plug's online flag on the cloud decides whether tapping its row opens the error
        // dialog with the refresh button.
        cloud.addAccount(ANN, "secret12");
        cloud.addPlug(ANN, "plug-1", "Lamp");
        MainActivity main = launch();
        logIn(main, ANN, "secret12");
        waitFor(() -> ((ListView) main.findViewById(R.id.frag_main_all_device_list)).getChildCount() == 1);
        cloud.setPlugOnline("plug-1", false);
        tapRow(main);
        waitFor(() -> visible(main.findViewById(R.id.err_dialog_refresh)));

        // Refresh once the plug is back: the dialog and the progress close.
        cloud.setPlugOnline("plug-1", true);
        // Refresh shows a progress dialog; with the plug online the error dialog closes, and after
        // three seconds of main-looper time the progress has closed too.
        click(main, R.id.err_dialog_refresh);
        Dialog progress = latestDialog();
        assertNotNull(progress);
        waitFor(() -> !visible(main.findViewById(R.id.err_dialog_refresh)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(progress.isShowing());

        // Refresh with the cloud out of reach: the progress still closes.
        cloud.setPlugOnline("plug-1", false);
        tapRow(main);
        waitFor(() -> visible(main.findViewById(R.id.err_dialog_refresh)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With the cloud stopped the refresh request fails; the loop keeps advancing the clock
        // three seconds at a time until the progress dialog closes, so a failed refresh still ends
        // it.
        CloudServer.stop();
        click(main, R.id.err_dialog_refresh);
        // The same Dialog object shows again, so the progress dialog is reused between refreshes.
        assertTrue(progress.isShowing());
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return !progress.isShowing();
        });
    }

    // ------------------------------------------------------------------ crash handler

    @Test
    public void anUncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        launch();
        // System.err is swapped so the trace printed by the previous handler can be captured, and
        // it is restored in finally whatever the thread does.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            // The exception escapes this named thread and reaches the default uncaught-exception
            // handler, which the test expects to write the thread name and exception to crash.log
            // in the files directory.
            Thread t = new Thread(() -> {
                throw new IllegalStateException("plug list broke");
            }, "worker-7");
            t.start();
            // join returns only after the thread has died, so its handler has run before the file
            // is read.
            t.join();
        } finally {
            System.setErr(err);
        }
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
        String recorded = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(recorded.contains("thread worker-7"));
        assertTrue(recorded.contains("IllegalStateException: plug list broke"));
        // CosyLinApp's own handler, the one before, prints the trace.
        assertTrue(printed.toString().contains("IllegalStateException: plug list broke"));
    }
}
