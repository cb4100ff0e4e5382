/*
 * Drives the app's device screens end to end under Robolectric. Each test seeds the inherited
 * cloud field with accounts, plugs, shares, readings and energy, then launches and logs in (most
 * tests through annWithLamp). It taps views, list rows and dialogs, and checks both the text on
 * screen and the Device object that getDevice returns from the main activity. The click helpers
 * idle the main looper, but requests run on AsyncTask's pool, so checks on a cloud answer go
 * through waitFor instead of reading at once. Dialogs and toasts are read as the latest one
 * Robolectric recorded, so each check must come right after the action that raised it.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellavo.cosylin.data.Device;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs: the device list, the device screen, device info, edit, countdown, power history. */
public class DeviceTest extends AppTestBase {
    /**
     * Accounts the tests create in the cloud. The lamp belongs to ANN; BOB exists only in tests
     * that add him, mostly as the owner of a plug shared to ANN.
     */
    static final String ANN = "ann@example.com";
    static final String BOB = "bob@example.com";
    /**
     * Plug ids. getDevice, report and setPlugOnline are keyed by these, not by the names Lamp and
     * Fan that the rows show.
     */
    static final String LAMP = "0123456789ab-lamp";
    static final String FAN = "0123456789ab-fan1";

    /** Ann with her lamp (online, off, drawing 60 W when on) logs in and sees the device list. */
    private MainActivity annWithLamp() throws Exception {
        // The two reports leave the lamp off at 230 V and produce the two switch events counted
        // below. The tests expect the first report's 60 W back once the lamp is switched on.
        cloud.addAccount(ANN, "secret12");
        cloud.addPlug(ANN, LAMP, "Lamp");
        cloud.report(LAMP, true, 60, 230, 0.26);
        cloud.report(LAMP, false, 0, 230, 0);
        MainActivity main = launch();
        logIn(main, ANN, "secret12");
        // Rows exist only after the list has loaded and made its children, so this waits for the
        // Lamp row, not just for the fragment.
        waitFor(() -> row(main, "Lamp") != null);
        // The login also loads the lamp's two switch events; the screens count them once they are stored.
        waitFor(() -> MsgManager.instance().getUnreadEventCount(LAMP) == 2);
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.frag_main_all_device_list);
    }

    /** The list row showing that name, or null. */
    private static View row(MainActivity main, String name) {
        // Only the list's attached children are searched. A row not yet made, or scrolled away,
        // counts as absent, which is why callers wait for a non-null result after each reload.
        ListView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(text(child, R.id.device_list_item_name))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Reads the app's own Device model by plug id, so tests can check state that no screen prints.
     */
    private static Device device(MainActivity main, String cid) {
        return main.getMain().getDevice(cid);
    }

    private DeviceFragment openDevice(MainActivity main, String name) throws Exception {
        ListView list = list(main);
        View r = row(main, name);
        // The row's child index is used as the adapter position, which matches only while the
        // first row shown is position 0.
        list.performItemClick(r, list.indexOfChild(r), 0);
        // If the plug proves offline, no device screen appears and this wait times out, failing
        // the test.
        waitFor(() -> shown(main, DeviceFragment.class) != null);
        return shown(main, DeviceFragment.class);
    }

    /** Opens the lamp's screen, then one of its screens through the button. */
    private <T extends android.support.v4.app.Fragment> View openFromDevice(MainActivity main, int button, Class<T> cls)
            throws Exception {
        // The device screen stays under the opened screen, so one back press returns to it and a
        // second one to the list.
        openDevice(main, "Lamp");
        click(main, button);
        waitFor(() -> shown(main, cls) != null);
        return shown(main, cls).getView();
    }

    /** Long-presses the row and picks the context-menu item with that text; false when the menu lacks it. */
    private static boolean contextItem(MainActivity main, String name, String item) {
        // Showing the context menu for the row stands in for a long press. The menu is recorded as
        // the latest alert dialog, which the next line reads.
        list(main).showContextMenuForChild(row(main, name));
        Phone.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by each adapter item's string form. The index is passed as both
        // position and id.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                Phone.idle();
                return true;
            }
        }
        // When no item matched, the menu is closed so that no menu stays open over the list for
        // later steps.
        menu.dismiss();
        return false;
    }

    /**
     * Returns null before any alert has been shown in the test, hence the null guards inside
     * several waits.
     */
    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the work the button's handler posts to the main looper run
     * before the test goes on.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Phone.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The offline dialog counts as shown only while its Refresh button is on screen.
     */
    private static boolean offlineDialogShown(MainActivity main) {
        return visible(main.findViewById(R.id.err_dialog_refresh));
    }

    // ---------------------------------------------------------------- device list

    @Test
    public void theDeviceListShowsEachPlugAndSwitchesIt() throws Exception {
        // The fan is not shared yet, so the first list must hold only the lamp.
        cloud.addAccount(BOB, "secret34");
        cloud.addPlug(BOB, FAN, "Fan");
        MainActivity main = annWithLamp();
        View lamp = row(main, "Lamp");
        assertEquals(main.getString(R.string.frag_device_list_item_online), text(lamp, R.id.device_list_item_status_text));
        assertEquals("My device", text(lamp, R.id.device_list_item_sign_text));
        // The lamp's two switch events (from the reports above) are unread; the refresh draws the row with them.
        click(main, R.id.frag_main_btn_update);
        // The refresh shows a progress overlay in the main fragment; its going away marks the end
        // of the refresh, so the row is found again afterwards.
        waitFor(() -> !visible(shown(main, MainFragment.class).getView().findViewById(R.id.common_progress_form)));
        lamp = row(main, "Lamp");
        assertEquals("2", text(lamp, R.id.device_list_item_message_tag));
        assertNull(row(main, "Fan"));

        // Tapping the row's own switch turns the relay on. The model's power then reads 60.00 and
        // the redrawn row's switch is selected.
        lamp.findViewById(R.id.device_list_item_on_off).performClick();
        waitFor(() -> device(main, LAMP).isRelayOpen());
        assertEquals("60.00", device(main, LAMP).getPower());
        assertTrue(row(main, "Lamp").findViewById(R.id.device_list_item_on_off).isSelected());

        // Bob shares his fan, which is offline: the refresh shows it under Bob's name, without a switch.
        cloud.setPlugOnline(FAN, false);
        // Sharing happens after login, so the fan appears only after the explicit refresh below.
        cloud.sharePlug(FAN, ANN);
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> row(main, "Fan") != null);
        View fan = row(main, "Fan");
        assertEquals(BOB + "'s device", text(fan, R.id.device_list_item_sign_text));
        assertEquals(main.getString(R.string.frag_device_list_item_offline), text(fan, R.id.device_list_item_status_text));
        assertFalse(visible(fan.findViewById(R.id.device_list_item_on_off)));

        // The controller tab has no devices; the socket tab loads them again.
        click(main, R.id.btn_controller);
        assertEquals(0, list(main).getAdapter().getCount());
        click(main, R.id.btn_socket);
        // Two rows: the lamp and the shared fan, back after the empty controller tab.
        waitFor(() -> list(main).getAdapter().getCount() == 2);
    }

    @Test
    public void deleteAsksWithTheTextThatFitsTheDevice() throws Exception {
        // The fan is shared before login, so the first list holds one plug of ANN's own and one
        // shared plug, and each has its own delete wording.
        cloud.addAccount(BOB, "secret34");
        cloud.addPlug(BOB, FAN, "Fan");
        cloud.sharePlug(FAN, ANN);
        MainActivity main = annWithLamp();
        waitFor(() -> row(main, "Fan") != null);

        // The owned, online lamp asks with the plain delete text; the negative button keeps the
        // lamp.
        assertTrue(contextItem(main, "Lamp", "Delete"));
        assertEquals(main.getString(R.string.frag_main_delete_device_dialog_content), shadowOf(alert()).getMessage());
        press(alert(), DialogInterface.BUTTON_NEGATIVE);

        // A shared plug's menu has no Share item, so contextItem returns false and closes that
        // menu before Delete is picked.
        assertFalse(contextItem(main, "Fan", "Share"));
        assertTrue(contextItem(main, "Fan", "Delete"));
        assertEquals(main.getString(R.string.frag_main_delete_share_device_content), shadowOf(alert()).getMessage());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(main, "Fan") == null);

        // After the lamp goes offline and the list refreshes, its model reads offline, so Delete
        // picks the offline wording.
        cloud.setPlugOnline(LAMP, false);
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> "offline".equals(device(main, LAMP).getNetStatus()));
        assertTrue(contextItem(main, "Lamp", "Delete"));
        assertEquals(main.getString(R.string.frag_main_delete_device_is_offline), shadowOf(alert()).getMessage());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The second refresh checks that the lamp stays gone once the list comes from the cloud
        // again.
        waitFor(() -> list(main).getAdapter().getCount() == 0);
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> list(main).getAdapter().getCount() == 0);
    }

    @Test
    public void shareNeedsAnExistingAccount() throws Exception {
        // BOB exists so that the last share succeeds; the address in the second try has no
        // account.
        cloud.addAccount(BOB, "secret34");
        MainActivity main = annWithLamp();
        assertTrue(contextItem(main, "Lamp", "Share"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText account = (EditText) dialog.findViewById(R.id.frag_share_dialog_account_edit);
        // With the account field empty, OK only shows a toast and leaves the dialog open.
        dialog.findViewById(R.id.frag_share_dialog_ok_btn).performClick();
        Phone.idle();
        assertEquals(main.getString(R.string.frag_device_share_account_is_empty), toast());
        assertTrue(dialog.isShowing());

        account.setText("nobody@example.com");
        dialog.findViewById(R.id.frag_share_dialog_ok_btn).performClick();
        // The unknown account comes back from the cloud as an error toast, so this waits rather
        // than asserting at once.
        waitFor(() -> main.getString(R.string.ERR_SHARE_ACCOUNT_NOT_EXIST).equals(toast()));

        // A fresh menu opens a new share dialog, so the account field is looked up again on that
        // dialog.
        assertTrue(contextItem(main, "Lamp", "Share"));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.frag_share_dialog_account_edit)).setText(BOB);
        dialog.findViewById(R.id.frag_share_dialog_ok_btn).performClick();
        waitFor(() -> main.getString(R.string.frag_device_share_success).equals(shadowOf(alert()).getTitle().toString()));
    }

    @Test
    public void anOnlinePlugOpensItsScreenAnOfflineOneTheOfflineDialog() throws Exception {
        MainActivity main = annWithLamp();
        // The lamp goes offline after the list has loaded. Tapping its row (position 0, the only
        // row) then opens the offline dialog and no device screen.
        cloud.setPlugOnline(LAMP, false);
        ListView list = list(main);
        list.performItemClick(row(main, "Lamp"), 0, 0);
        waitFor(() -> offlineDialogShown(main));
        assertNull(shown(main, DeviceFragment.class));

        // Refresh asks again: still offline keeps the dialog, online closes it and reloads the list.
        click(main, R.id.err_dialog_refresh);
        // A condition that never holds turns this into a plain half-second run of the looper,
        // giving the refresh answer time to arrive while the lamp is still offline.
        Phone.waitFor(() -> false, 500);
        assertTrue(offlineDialogShown(main));
        cloud.setPlugOnline(LAMP, true);
        click(main, R.id.err_dialog_refresh);
        waitFor(() -> !offlineDialogShown(main) && "online".equals(device(main, LAMP).getNetStatus()));

        // Once back online, the row opens the device screen, and the back key leads back to the
        // list.
        openDevice(main, "Lamp");
        main.onBackPressed();
        Phone.idle();
        assertNotNull(shown(main, MainFragment.class));
    }

    @Test
    public void theRefreshProgressClosesWhenTheScreenIsDestroyed() throws Exception {
        MainActivity main = annWithLamp();
        cloud.setPlugOnline(LAMP, false);
        list(main).performItemClick(row(main, "Lamp"), 0, 0);
        waitFor(() -> offlineDialogShown(main));
        click(main, R.id.err_dialog_refresh);
        // The refresh's progress dialog shows at once, before its request answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The controller that drives this activity's lifecycle is read from a private field of its
        // shadow. Destroying the activity must close the progress dialog.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void aVisitorsOwnPlugIsTheirsToShareAndDelete() throws Exception {
        // No account is made here. The visitor button and its confirmation log in as a visitor,
        // whose id the app keeps in the LOGIN preferences.
        MainActivity main = launch();
        click(main, R.id.textView_visitor);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(main, MainFragment.class) != null);
        // The list the login loads must not come back after the refresh below and hide the new plug.
        waitForRequests();
        // The plug is added under that visitor id, so it is the visitor's own plug and gets Share
        // and the plain delete text.
        String visitor = main.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("VisitorID", "");
        cloud.addPlug(visitor, LAMP, "Lamp");
        click(main, R.id.frag_main_btn_update);
        waitFor(() -> row(main, "Lamp") != null);

        assertTrue(contextItem(main, "Lamp", "Share"));
        // Cancelling the share dialog lets the next context menu open over the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.frag_share_dialog_cancel_btn).performClick();
        assertTrue(contextItem(main, "Lamp", "Delete"));
        assertEquals(main.getString(R.string.frag_main_delete_device_dialog_content), shadowOf(alert()).getMessage());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(main, "Lamp") == null);
    }

    // ---------------------------------------------------------------- device screen

    @Test
    public void theDeviceScreenShowsReadingsAndSwitches() throws Exception {
        MainActivity main = annWithLamp();
        View v = openDevice(main, "Lamp").getView();
        assertEquals("Lamp", text(v, R.id.frag_device_name));
        // Event count 2 is the two unread switch events loaded at login.
        assertEquals("2", text(v, R.id.frag_device_event_count));
        // The tab bar is hidden while the device screen shows.
        assertFalse(visible(main.findViewById(R.id.tab_bar)));
        // Readings arrive after the screen opens, so the voltage is awaited; 230 comes from the
        // reports.
        waitFor(() -> text(v, R.id.frag_device_voltage).equals("230.00 V"));
        assertEquals("Off", text(v, R.id.frag_device_btn_switch));
        assertEquals("0.00 W", text(v, R.id.frag_device_power));

        // Switching on shows the readings of the first report: 60 W.
        click(main, R.id.frag_device_btn_switch);
        waitFor(() -> text(v, R.id.frag_device_btn_switch).equals("On"));
        assertEquals("60.00 W", text(v, R.id.frag_device_power));
        assertEquals("0.261 A", text(v, R.id.frag_device_current));
        assertTrue(v.findViewById(R.id.frag_device_btn_switch).isSelected());

        // Unplugged: switching fails with error 11, the screen shows it offline and the offline dialog opens.
        cloud.setPlugOnline(LAMP, false);
        click(main, R.id.frag_device_btn_switch);
        waitFor(() -> offlineDialogShown(main));
        assertEquals(main.getString(R.string.frag_device_list_item_offline), text(v, R.id.frag_device_status));
        assertFalse(visible(v.findViewById(R.id.frag_device_btn_switch)));

        // The screen's own return button goes back to the list, like the back key.
        click(main, R.id.frag_device_btn_return);
        assertNotNull(shown(main, MainFragment.class));
    }

    @Test
    public void theDeviceScreenPollsItsPlugWithoutTheOfflineDialog() throws Exception {
        MainActivity main = annWithLamp();
        View v = openDevice(main, "Lamp").getView();
        waitFor(() -> text(v, R.id.frag_device_voltage).equals("230.00 V"));
        cloud.setPlugOnline(LAMP, false);
        // Advancing the main looper's clock five seconds lets the screen's repeated poll run. An
        // offline answer from the poll changes only the status text, with no dialog, unlike the
        // failed switch in the test above.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> text(v, R.id.frag_device_status).equals(main.getString(R.string.frag_device_list_item_offline)));
        assertFalse(offlineDialogShown(main));
        // The next poll picks up this report and shows 40 W and On.
        cloud.report(LAMP, true, 40, 231, 0.17);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> text(v, R.id.frag_device_power).equals("40.00 W"));
        assertEquals("On", text(v, R.id.frag_device_btn_switch));
    }

    @Test
    public void theDeviceScreenOpensEachOfItsScreensAndTheyComeBack() throws Exception {
        MainActivity main = annWithLamp();
        // Buttons and screens pair up by index. Each pass opens one screen from a fresh device
        // screen and presses back twice, ending on the list, so every pass starts from the same
        // place.
        int[] buttons = {R.id.frag_device_btn_info, R.id.frag_device_btn_edit, R.id.frag_device_btn_count_down,
                R.id.frag_device_btn_power_history, R.id.frag_device_btn_regular_task, R.id.frag_device_btn_delay_task,
                R.id.frag_device_btn_trigger, R.id.frag_device_btn_events};
        Class<?>[] screens = {DeviceInfoFragment.class, EditDevFragment.class, DeviceCountDownFragment.class,
                PowerHistoryFragment.class, RegularTaskFragment.class, DelayTaskFragment.class, TriggerFragment.class,
                EventFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // The array holds plain classes, so each one is cast to the fragment type that shown
            // and openFromDevice take.
            @SuppressWarnings("unchecked")
            Class<android.support.v4.app.Fragment> cls = (Class<android.support.v4.app.Fragment>) screens[i];
            openFromDevice(main, buttons[i], cls);
            main.onBackPressed();
            waitFor(() -> shown(main, DeviceFragment.class) != null);
            // The class name labels the failure if a screen is still shown after the back key.
            assertNull(cls.getSimpleName(), shown(main, cls));
            main.onBackPressed();
            waitFor(() -> shown(main, MainFragment.class) != null);
        }
    }

    // ---------------------------------------------------------------- device info

    @Test
    public void deviceInfoUpdatesTheFirmware() throws Exception {
        MainActivity main = annWithLamp();
        // The lamp starts on firmware 1.0.1, older than the 1.0.2 the upgrade installs, so the
        // hint to update is visible.
        View v = openFromDevice(main, R.id.frag_device_btn_info, DeviceInfoFragment.class);
        // The screen shows the id split over two lines, and the expected text keeps that break.
        assertEquals("0123456789ab-l\namp", text(v, R.id.frag_device_info_text_device_id));
        assertEquals("1.0.1", text(v, R.id.frag_device_info_text_current_firmware_version));
        assertTrue(visible(v.findViewById(R.id.frag_device_info_text_please_update_firm)));

        click(main, R.id.frag_device_info_btn_upgrade);
        // Waits for the confirmation alert by its title, since an earlier alert could still be the
        // latest one.
        waitFor(() -> alert() != null && main.getString(R.string.frag_device_info_update_firm).equals(shadowOf(alert()).getTitle().toString()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // A success alert follows the upgrade. After it is pressed, the screen shows 1.0.2 and no
        // hint.
        waitFor(() -> main.getString(R.string.operation_succeed).equals(shadowOf(alert()).getTitle().toString()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.0.2", text(v, R.id.frag_device_info_text_current_firmware_version));
        assertFalse(visible(v.findViewById(R.id.frag_device_info_text_please_update_firm)));

        // Already the latest: only the error shows, the screen stays.
        click(main, R.id.frag_device_info_btn_upgrade);
        waitFor(() -> main.getString(R.string.ERR_CONTROLLER_FIRM_LATEST).equals(toast()));
        assertNotNull(shown(main, DeviceInfoFragment.class));
    }

    @Test
    public void aFirmwareErrorGoesBackToTheListThatWaitsForWiFi() throws Exception {
        MainActivity main = annWithLamp();
        openFromDevice(main, R.id.frag_device_btn_info, DeviceInfoFragment.class);
        // The plug is offline, so the upgrade fails with the offline message in a tips alert, and
        // pressing OK returns to the list, not to the device screen.
        cloud.setPlugOnline(LAMP, false);
        click(main, R.id.frag_device_info_btn_upgrade);
        waitFor(() -> alert() != null && main.getString(R.string.Tips_dialog).equals(shadowOf(alert()).getTitle().toString()));
        assertEquals(main.getString(R.string.ERR_CONTROLLER_OFFLINE), shadowOf(alert()).getMessage());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shown(main, MainFragment.class));
        // The list waits for Wi-Fi; the phone has none, so after 16 s it says so.
        ShadowToast.reset();
        // Seventeen one-second steps carry the clock just past the sixteen seconds.
        for (int i = 0; i < 17; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(main.getString(R.string.ERR_NETWORK), toast());
    }

    // ---------------------------------------------------------------- edit device

    @Test
    public void editSavesNameDescriptionImageAndNotify() throws Exception {
        MainActivity main = annWithLamp();
        View v = openFromDevice(main, R.id.frag_device_btn_edit, EditDevFragment.class);
        android.widget.CheckBox notify = (android.widget.CheckBox) v.findViewById(R.id.frag_edit_device_msg_notify);
        assertTrue(notify.isChecked());
        type(main, R.id.frag_edit_device_device_name, "Desk lamp");
        type(main, R.id.frag_edit_device_descript, "by the window");
        notify.setChecked(false);
        // Change image opens a grid of built-in pictures. Picking position 3 sets the image view's
        // tag that the next line checks.
        click(main, R.id.change_image);
        pickImage(3);
        assertEquals("vesync_appliances_002", v.findViewById(R.id.device_image).getTag());
        // The save is confirmed by the success alert. The model then holds the new name and
        // description, and the notify flag as the string false.
        click(main, R.id.frag_edit_device_save_btn);
        waitFor(() -> alert() != null && main.getString(R.string.frag_edit_device_name_edit_success).equals(shadowOf(alert()).getMessage()));
        Device lamp = device(main, LAMP);
        assertEquals("Desk lamp", lamp.getDeviceName());
        assertEquals("by the window", lamp.getDescription());
        assertEquals("false", lamp.getMessageNotify());

        // Back on the list after a reload, then the edit screen again shows what was stored.
        main.onBackPressed();
        Phone.idle();
        // The second back press reaches the list, which reloads and shows the new name.
        main.onBackPressed();
        waitFor(() -> row(main, "Desk lamp") != null);
        openDevice(main, "Desk lamp");
        click(main, R.id.frag_device_btn_edit);
        Phone.idle();
        // Reads through the view references found before the save, after reopening the edit
        // screen.
        assertFalse(notify.isChecked());
        assertEquals("by the window", text(v, R.id.frag_edit_device_descript));
    }

    @Test
    public void editSavesAPlugTheListDoesNotHoldYet() throws Exception {
        // FAN is added after login, so the list loaded at login lacks it. The edit screen is
        // opened straight by id, and the save still succeeds.
        MainActivity main = annWithLamp();
        cloud.addPlug(ANN, FAN, "Fan");
        main.showEditDevFragment(FAN);
        Phone.idle();
        type(main, R.id.frag_edit_device_device_name, "Ceiling fan");
        click(main, R.id.change_image);
        pickImage(3);
        click(main, R.id.frag_edit_device_save_btn);
        waitFor(() -> alert() != null && main.getString(R.string.frag_edit_device_name_edit_success).equals(shadowOf(alert()).getMessage()));
    }

    /**
     * The grid is found by walking the latest dialog's views, since the test has no id for it. The
     * position is passed as both position and id.
     */
    private static void pickImage(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = find((ViewGroup) dialog.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, position, position);
        Phone.idle();
    }

    /**
     * Depth-first search that returns the first view of that class. Each child is checked before
     * the search goes into it; returns null when there is none.
     */
    private static <T extends View> T find(ViewGroup root, Class<T> cls) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (cls.isInstance(child)) {
                return cls.cast(child);
            }
            if (child instanceof ViewGroup) {
                T t = find((ViewGroup) child, cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void editRefusesAnEmptyOrTakenNameAndALongDescription() throws Exception {
        // FAN under the same account makes Fan a name that is already taken.
        cloud.addPlug(ANN, FAN, "Fan");
        MainActivity main = annWithLamp();
        View v = openFromDevice(main, R.id.frag_device_btn_edit, EditDevFragment.class);
        // A name made only of spaces counts as empty.
        type(main, R.id.frag_edit_device_device_name, "  ");
        click(main, R.id.frag_edit_device_save_btn);
        assertEquals(main.getString(R.string.frag_edit_device_name_can_not_null), toast());

        type(main, R.id.frag_edit_device_device_name, "Fan");
        click(main, R.id.frag_edit_device_save_btn);
        assertEquals(main.getString(R.string.frag_device_name_exist), toast());

        type(main, R.id.frag_edit_device_device_name, "Lamp");
        // This description is nineteen characters long, which the screen refuses as too long.
        type(main, R.id.frag_edit_device_descript, "nineteen characters");
        click(main, R.id.frag_edit_device_save_btn);
        assertEquals(main.getString(R.string.frag_edit_device_description_too_long), toast());

        // The name field takes at most 100 bytes, a non-ASCII letter counting two.
        type(main, R.id.frag_edit_device_device_name, new String(new char[120]).replace('\0', 'a'));
        assertEquals(100, text(v, R.id.frag_edit_device_device_name).length());
        // Sixty letters ä stop at 50, since 50 letters times two bytes makes 100.
        type(main, R.id.frag_edit_device_device_name, new String(new char[60]).replace('\0', 'ä'));
        assertEquals(50, text(v, R.id.frag_edit_device_device_name).length());
    }

    @Test
    public void editSetsTheLightAndTheLeftOnNotification() throws Exception {
        MainActivity main = annWithLamp();
        View v = openFromDevice(main, R.id.frag_device_btn_edit, EditDevFragment.class);
        // The light switch starts on; turning it off sets the model's control flags to 1.
        android.widget.Switch light = (android.widget.Switch) v.findViewById(R.id.frag_edit_device_light);
        android.widget.Switch leftOn = (android.widget.Switch) v.findViewById(R.id.frag_edit_device_open_or_not);
        assertTrue(light.isChecked());
        light.performClick();
        waitFor(() -> "1".equals(device(main, LAMP).getCtlFlags()));

        leftOn.performClick();
        // The left-on switch opens a dialog for hours and minutes. 0 hours is refused as invalid
        // and 100 hours as too long, each with its own toast.
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.notify_setting_hour)).setText("0");
        dialog.findViewById(R.id.notify_confirm).performClick();
        assertEquals(main.getString(R.string.ERR_SETTING_TIME_IS_INVALID), toast());
        ((EditText) dialog.findViewById(R.id.notify_setting_hour)).setText("100");
        dialog.findViewById(R.id.notify_confirm).performClick();
        assertEquals(main.getString(R.string.ERR_SETTING_TIME_TOO_LONG_NOTIFICATION), toast());
        ((EditText) dialog.findViewById(R.id.notify_setting_hour)).setText("1");
        ((EditText) dialog.findViewById(R.id.notify_setting_minute)).setText("30");
        // 1 hour 30 minutes is stored as 90 minutes and shown in the screen's hour and minute
        // fields.
        dialog.findViewById(R.id.notify_confirm).performClick();
        // alert() != dialog makes sure the tip is a new alert, not the setting dialog.
        waitFor(() -> alert() != dialog && main.getString(R.string.notify_tip).equals(shadowOf(alert()).getMessage()));
        assertEquals("1", text(v, R.id.frag_edit_device_hour));
        assertEquals("30", text(v, R.id.frag_edit_device_minute));
        assertEquals(90, device(main, LAMP).getNotifyDuration());

        // Cancel turns the switch back off and sends nothing; an offline plug puts the light switch back.
        leftOn.performClick();
        // Turning the switch off clears the notify with no dialog.
        waitFor(() -> device(main, LAMP).getEnableNotify() == 0);
        leftOn.performClick();
        alert().findViewById(R.id.notify_cancel).performClick();
        assertFalse(leftOn.isChecked());
        cloud.setPlugOnline(LAMP, false);
        light.performClick();
        waitFor(() -> main.getString(R.string.ERR_CONTROLLER_OFFLINE).equals(toast()));
        assertFalse(light.isChecked());
    }

    @Test
    public void aPhotoBecomesTheDeviceImage() throws Exception {
        MainActivity main = annWithLamp();
        View v = openFromDevice(main, R.id.frag_device_btn_edit, EditDevFragment.class);
        // The photo button starts a picker for result with request code 3, and the test answers
        // that request itself.
        click(main, R.id.frag_edit_device_photo);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        // A 400 by 300 PNG in the cache directory, returned as a file Uri, becomes the image; the
        // drawable read back is 103 pixels wide.
        File png = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Phone.idle();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) v.findViewById(R.id.device_image)).getDrawable();
        assertEquals(103, image.getBitmap().getWidth());

        // A picked document whose row has no file path: the edit screen stays.
        click(main, R.id.frag_edit_device_photo);
        pick = shadowOf(main).getNextStartedActivityForResult();
        // A documents-provider Uri whose cursor has only a display-name column.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        row.setResults(new Object[][]{{"photo.png"}});
        shadowOf(main.getContentResolver()).setCursor(document, row);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        Phone.idle();
        assertNotNull(shown(main, EditDevFragment.class));
    }

    // ---------------------------------------------------------------- countdown

    @Test
    public void theCountdownIsSavedNormalisedOrCancelled() throws Exception {
        MainActivity main = annWithLamp();
        View v = openFromDevice(main, R.id.frag_device_btn_count_down, DeviceCountDownFragment.class);
        // 1 minute 75 seconds is normalised to 2 minutes 15 seconds and stored as 135 seconds,
        // with the timer on.
        type(main, R.id.frag_device_bind_timer_setting_minutes, "1");
        type(main, R.id.frag_device_bind_timer_setting_second, "75");
        click(main, R.id.frag_device_bind_timer_save_data);
        waitFor(() -> alert() != null && main.getString(R.string.bind_success).equals(shadowOf(alert()).getMessage()));
        assertEquals("2", text(v, R.id.frag_device_bind_timer_setting_minutes));
        assertEquals("15", text(v, R.id.frag_device_bind_timer_setting_second));
        assertEquals(135, device(main, LAMP).getBindTimerDuration());
        assertEquals(1, device(main, LAMP).getIsBindTimer());

        // 99 minutes 60 seconds normalises to 100 minutes, which is refused with the too-long
        // toast and no request.
        type(main, R.id.frag_device_bind_timer_setting_minutes, "99");
        type(main, R.id.frag_device_bind_timer_setting_second, "60");
        click(main, R.id.frag_device_bind_timer_save_data);
        assertEquals(main.getString(R.string.ERR_SETTING_TIME_TOO_LONG), toast());

        // Empty minutes and 0 seconds total zero, which cancels the timer and sets the duration
        // back to 0.
        type(main, R.id.frag_device_bind_timer_setting_minutes, "");
        type(main, R.id.frag_device_bind_timer_setting_second, "0");
        click(main, R.id.frag_device_bind_timer_save_data);
        waitFor(() -> device(main, LAMP).getIsBindTimer() == 0);
        assertEquals(0, device(main, LAMP).getBindTimerDuration());
    }

    // ---------------------------------------------------------------- power history

    /** Draws the chart once and gives the fill path, the last path it draws. */
    private static Path fill(BrokenLine line) {
        // A 1 by 1 bitmap is enough, because only the recorded draw calls are read back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        line.draw(canvas);
        return shadowOf(canvas).getDrawnPath(shadowOf(canvas).getPathPaintHistoryCount() - 1);
    }

    @Test
    public void powerHistoryShowsTotalsChartsAndCost() throws Exception {
        MainActivity main = annWithLamp();
        // Energy for now and three days back: 1.5 today and 3.5 over the week.
        long now = System.currentTimeMillis();
        cloud.addEnergy(LAMP, now, 1.5);
        cloud.addEnergy(LAMP, now - 3 * 86400000L, 2);
        View v = openFromDevice(main, R.id.frag_device_btn_power_history, PowerHistoryFragment.class);
        waitFor(() -> text(v, R.id.power_today_2).equals("1.50 kW·h"));
        assertEquals("3.50 kW·h", text(v, R.id.power_week_2));
        // 0.50 and 0.12 match 3.5 spread over seven days and over thirty days (3.5 / 30 = 0.1167).
        assertEquals("0.50 kW·h", text(v, R.id.power_week_1));
        assertEquals("0.12 kW·h", text(v, R.id.power_month_1));
        // No price is set yet, so the cost line is hidden.
        assertFalse(visible(v.findViewById(R.id.cost_today)));

        // The second type button shows the day's figure and puts a BrokenLine chart into
        // layout_line.
        v.findViewById(R.id.power_type_btn_2).performClick();
        waitFor(() -> text(v, R.id.text_date_number).equals("1.50"));
        assertTrue(((ViewGroup) v.findViewById(R.id.layout_line)).getChildAt(0) instanceof BrokenLine);
        // Each draw fills under the line afresh, from the bottom corner, not the top one.
        layOut(main);
        BrokenLine line = (BrokenLine) ((ViewGroup) v.findViewById(R.id.layout_line)).getChildAt(0);
        Path fill = fill(line);
        // The same point count on two draws shows that the path does not keep points from the
        // earlier draw.
        assertEquals(shadowOf(fill).getPoints().size(), shadowOf(fill(line)).getPoints().size());
        RectF bounds = new RectF();
        fill.computeBounds(bounds, true);
        // A top above 0 shows that the fill does not start at the chart's top corner.
        assertTrue(bounds.top > 0);

        // After the confirmation, the year's sum holds both days, unless three days back falls in
        // last year; then only today's 1.5 counts.
        click(main, R.id.btn_year);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        String year = threeDaysAgo.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "3.50" : "1.50";
        waitFor(() -> text(v, R.id.text_date_number).equals(year));
        assertEquals(main.getString(R.string.this_year_consumption), text(v, R.id.text_date_log));

        // A lone point holds no number, so it sets no price, as an empty field does.
        click(main, R.id.frag_power_history_btn_cost);
        ((EditText) alert().findViewById(R.id.dialog_setting_cost_layout_number)).setText(".");
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(visible(v.findViewById(R.id.cost_today)));

        // A price of 0.5 times today's 1.50 kW·h gives the 0.75 that shows after switching back to
        // the first type.
        click(main, R.id.frag_power_history_btn_cost);
        AlertDialog cost = alert();
        ((EditText) cost.findViewById(R.id.dialog_setting_cost_layout_number)).setText("0.5");
        press(cost, DialogInterface.BUTTON_POSITIVE);
        v.findViewById(R.id.power_type_btn_1).performClick();
        assertEquals(main.getString(R.string.power_history_cost) + " 0.75 $", text(v, R.id.cost_today));
        assertTrue(visible(v.findViewById(R.id.cost_today)));
    }
}
