package com.ellavo.cosylin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import standin.CloudServer;
import standin.Phone;
import standin.PlugStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a plug: the Wi-Fi checks, the guide, smart config and APN config with the plug stand-in,
 * the Wi-Fi list, cancel, and the plug's answers.
 */
public class AddPlugTest extends AppTestBase {
    /**
     * The network the plug hears by default; tests make the plug hear another SSID or BSSID to get
     * the not-found and cannot-connect answers.
     */
    private static final String HOME = "CosyHome";
    private static final String HOME_BSSID = "a0:b1:c2:d3:e4:f5";
    /**
     * Typed into the form; typing "wrong" while the plug hears this one gives the password error.
     */
    private static final String PASSWORD = "secret-wifi";
    /**
     * Created in the cloud before every test and used by loggedIn with "secret12".
     */
    private static final String ANN = "ann@example.com";

    /**
     * Tests that stop the plug may replace it, and the teardown stops whichever plug this field
     * holds last.
     */
    private PlugStandIn plug;

    @Before
    public void plugHere() throws Exception {
        // These point the smart config and APN traffic at localhost with a 3000 ms search timeout,
        // and they are set before any activity is launched.
        System.setProperty("esptouch.target", "127.0.0.1");
        System.setProperty("esptouch.timeout", "3000");
        System.setProperty("apn.address", "127.0.0.1");
        cloud.addAccount(ANN, "secret12");
        // Every test starts with a running plug, so tests that want silence stop it first.
        plug = newPlug();
    }

    @After
    public void unplug() {
        plug.stop();
    }

    /**
     * Every call builds and starts a plug with the same name and MAC, so a replacement plug is the
     * same device to the app.
     */
    private static PlugStandIn newPlug() throws Exception {
        PlugStandIn p = new PlugStandIn("plug-5ccf7f000001", "5c:cf:7f:00:00:01");
        p.start();
        return p;
    }

    /** The phone's Wi-Fi: on and joined to ssid at that frequency, or off when ssid is null. */
    private static void wifi(Activity activity, String ssid, String bssid, int mhz, boolean connected) {
        // The same Wi-Fi state goes on the WifiManager of the activity and of its application
        // context, so either context the app asks sees it.
        for (Context c : Arrays.asList(activity, activity.getApplicationContext())) {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            // A null SSID turns the Wi-Fi off and skips the connection info, which keeps whatever
            // info was set before.
            wm.setWifiEnabled(ssid != null);
            if (ssid == null) {
                continue;
            }
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setFrequency(mhz);
            shadowOf(wm).setConnectionInfo(info);
        }
        // Only the activity's ConnectivityManager is set; connected false gives an enabled Wi-Fi
        // with an SSID that is still DISCONNECTED.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private static void home(Activity activity) {
        // 2437 MHz is in the 2.4 GHz band; tests use 5180 MHz to get the 5 GHz refusal.
        wifi(activity, HOME, HOME_BSSID, 2437, true);
    }

    private MainActivity loggedIn() throws Exception {
        // launch and logIn come from AppTestBase.
        MainActivity main = launch();
        logIn(main, ANN, "secret12");
        return main;
    }

    /** Add on the device list, then start on the guide: the config screen. */
    private DeviceConfigFragment openConfig(MainActivity main) {
        // The guide is asserted between the two clicks, so a failed Wi-Fi check shows up here
        // rather than as a missing config screen.
        click(main, R.id.btn_add);
        assertNotNull(shown(main, ShowConfigGuideFragment.class));
        click(main, R.id.frag_add_device_guide_start_config);
        DeviceConfigFragment f = shown(main, DeviceConfigFragment.class);
        assertNotNull(f);
        return f;
    }

    private static View in(DeviceConfigFragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static void start(DeviceConfigFragment f, String password) {
        ((EditText) in(f, R.id.frag_device_config_password)).setText(password);
        // Phone.idle runs the work the click posted, so the progress form is already shown when
        // the caller asserts on it.
        in(f, R.id.frag_device_config_start).performClick();
        Phone.idle();
    }

    private static void waitToast(int stringId, long millis) throws Exception {
        // The text comes from the application's resources, and the toast is polled for up to
        // millis before the assertion fails with that text.
        final String text = RuntimeEnvironment.getApplication().getString(stringId);
        assertTrue("no toast " + text, Phone.waitFor(() -> ShadowToast.showedToast(text), millis));
    }

    /** The config ends back on the device list, which shows the new plug. */
    private void waitForNewPlug(MainActivity main) throws Exception {
        // The device list must be shown and must contain the plug's text within 20000 ms.
        assertTrue(Phone.waitFor(() -> shown(main, MainFragment.class) != null
                && Phone.screenTexts(main).contains("Plug 0001"), 20000));
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void smartConfigAddsThePlugToTheList() throws Exception {
        // The plug must know its network before the app starts sending.
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        assertEquals(HOME, ((TextView) in(f, R.id.frag_device_config_ssid)).getText().toString());
        // An unchecked APN box means the start button runs smart config.
        assertFalse(((CheckBox) in(f, R.id.frag_device_config_apn)).isChecked());
        start(f, PASSWORD);
        // The progress form covers the time of the search and the wait, and it is hidden again
        // once the plug is listed.
        assertTrue(in(f, R.id.common_progress_form).isShown());
        waitForNewPlug(main);
        assertFalse(in(f, R.id.common_progress_form).isShown());
        // the list waits a second for the Wi-Fi; the app is closed before that
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        // The controller is read from the shadow's "controller" field by reflection to close the
        // activity in order; the two-second idle then runs the delayed list work after it.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void apnConfigThroughTheGuideAddsThePlug() throws Exception {
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        // Clicking the box leaves it unchecked and starts GuideActivity instead; the box becomes
        // checked only when the guide returns success.
        in(f, R.id.frag_device_config_apn).performClick();
        assertFalse(((CheckBox) in(f, R.id.frag_device_config_apn)).isChecked());
        Activity guide = Phone.openStarted(main);
        assertTrue(guide instanceof GuideActivity);
        guide.findViewById(R.id.frag_apn_guide_nest_button).performClick();
        // Back from the nest page returns to the first APN page, so the nest button can be found
        // and clicked again.
        guide.onBackPressed();
        assertNotNull(guide.findViewById(R.id.frag_apn_guide_nest_button));
        guide.findViewById(R.id.frag_apn_guide_nest_button).performClick();
        // still on the home network: the guide refuses and stays
        guide.findViewById(R.id.frag_apn_config_wifi_guide_btn_connet_success).performClick();
        waitToast(R.string.ERR_NEED_JOIN_ESP_WIFI_FIRST, 1000);
        assertFalse(guide.isFinishing());
        // Both the guide and main get the plug's own network at 2412 MHz, each in its own context,
        // and then the guide's success button finishes the guide.
        wifi(guide, "ESP_00C0DE", "5c:cf:7f:00:00:01", 2412, true);
        wifi(main, "ESP_00C0DE", "5c:cf:7f:00:00:01", 2412, true);
        guide.findViewById(R.id.frag_apn_config_wifi_guide_btn_connet_success).performClick();
        assertTrue(guide.isFinishing());
        // Phone.returnResult hands the guide's result back to main, which checks the APN box.
        Phone.returnResult(guide, main);
        assertTrue(((CheckBox) in(f, R.id.frag_device_config_apn)).isChecked());
        start(f, PASSWORD);
        waitForNewPlug(main);
    }

    @Test
    public void apnGuideBackReturnsToSmartConfigAndItsCommandsOpenTheirPages() throws Exception {
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        // The value 0 stands for the system back key; leaving the guide in each of the three ways
        // must keep the box unchecked.
        for (int button : new int[]{R.id.frag_apn_guide_btn_return, R.id.frag_apn_guide_back_button, 0}) {
            // Each round reopens the APN guide from main and then takes the started GuideActivity.
            main.back2ApnConfig();
            main.showApnFirstGuideView();
            Activity guide = Phone.openStarted(main);
            if (button == 0) {
                guide.onBackPressed();
            } else {
                guide.findViewById(button).performClick();
            }
            Phone.returnResult(guide, main);
            assertFalse(((CheckBox) in(f, R.id.frag_device_config_apn)).isChecked());
        }
        // A guide built with this command shows the device config guide, and its start button goes
        // on to the APN nest page inside the same activity.
        Intent intent = new Intent(main, GuideActivity.class).putExtra("command", "showDeviceConfigGuideView");
        Activity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        assertNotNull(guide.findViewById(R.id.frag_add_device_guide_start_config));
        guide.findViewById(R.id.frag_add_device_guide_start_config).performClick();
        assertNotNull(guide.findViewById(R.id.frag_apn_guide_nest_button));
    }

    @Test
    public void theWifiListPassesThePicked24GhzNetwork() throws Exception {
        plug.hears("Attic", "11:22:33:44:55:66", "attic-pass");
        MainActivity main = loggedIn();
        home(main);
        WifiManager wm = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        // Attic at 2462 MHz is 2.4 GHz and Fast5G at 5180 MHz is 5 GHz, which is why each list
        // holds one network.
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Attic", "11:22:33:44:55:66", "[WPA2-PSK-CCMP]", -50, 2462),
                ShadowScanResult.newInstance("Fast5G", "77:88:99:aa:bb:cc", "[WPA2-PSK-CCMP]", -60, 5180)));
        DeviceConfigFragment f = openConfig(main);
        click(main, R.id.frag_device_config_select_wifi);
        SelectWifiFragment list = shown(main, SelectWifiFragment.class);
        ListView available = (ListView) list.getView().findViewById(R.id.available_networks_list);
        ListView unavailable = (ListView) list.getView().findViewById(R.id.unavailable_networks_list);
        assertEquals(1, available.getAdapter().getCount());
        assertEquals(1, unavailable.getAdapter().getCount());
        // a refresh with the Wi-Fi off empties both lists
        wm.setWifiEnabled(false);
        list.getWiFiList();
        Phone.idle();
        assertEquals(0, available.getCount());
        assertEquals(0, unavailable.getCount());
        wm.setWifiEnabled(true);
        // the pull to refresh reads the scan again
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Attic", "11:22:33:44:55:66", "[WPA2-PSK-CCMP]", -50, 2462),
                ShadowScanResult.newInstance("Garage", "66:55:44:33:22:11", "[ESS]", -80, 2412),
                ShadowScanResult.newInstance("Fast5G", "77:88:99:aa:bb:cc", "[WPA2-PSK-CCMP]", -60, 5180)));
        list.getWiFiList();
        Phone.idle();
        assertEquals(2, available.getAdapter().getCount());
        // The only unavailable network is the 5 GHz one: tapping it toasts and the list stays
        // shown.
        unavailable.performItemClick(null, 0, 0);
        Phone.idle();
        assertEquals(main.getString(R.string.ERR_NEED_24G_WIFI), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(main, SelectWifiFragment.class));
        // The first available network is Attic; tapping it returns to the config screen with its
        // SSID filled in.
        available.performItemClick(null, 0, 0);
        Phone.idle();
        assertNotNull(shown(main, DeviceConfigFragment.class));
        assertEquals("Attic", ((TextView) in(f, R.id.frag_device_config_ssid)).getText().toString());
        start(f, "attic-pass");
        waitForNewPlug(main);
    }

    @Test
    public void cancelStopsTheSearchAndTheWaitAndBringsTheFormBack() throws Exception {
        // With no plug, the search can only end by cancel or by timeout.
        plug.stop();
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        start(f, PASSWORD);
        assertTrue(in(f, R.id.common_progress_form).isShown());
        // A condition that never holds makes waitFor a plain wait of that many milliseconds while
        // the background work runs.
        Phone.waitFor(() -> false, 1000);
        click(main, R.id.frag_device_config_cancel);
        assertFalse(in(f, R.id.common_progress_form).isShown());
        // the search has stopped: no time-out follows
        Phone.waitFor(() -> false, 4000);
        assertFalse(ShadowToast.showedToast(main.getString(R.string.ERROR_NETWORK_TIMEOUT)));

        // cancel while waiting for the plug's registration
        plug = newPlug();
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        plug.unplugAfterReply();
        start(f, PASSWORD);
        Phone.waitFor(() -> false, 2000);
        click(main, R.id.frag_device_config_cancel);
        assertFalse(in(f, R.id.common_progress_form).isShown());
        // No network message may follow within 6000 ms of the cancel, and the config screen stays.
        Phone.waitFor(() -> false, 6000);
        assertFalse(ShadowToast.showedToast(main.getString(R.string.ERROR_NETWORK_IS_NOT_CONNECTION)));
        assertNotNull(shown(main, DeviceConfigFragment.class));
    }

    // ------------------------------------------------------------------ Wi-Fi checks

    @Test
    public void addNeedsWifiOnConnectedAnd24Ghz() throws Exception {
        MainActivity main = loggedIn();
        // The three states follow the order of the checks: Wi-Fi off, on but not connected,
        // connected at 5 GHz; none of them opens the guide.
        wifi(main, null, null, 2437, false);
        click(main, R.id.btn_add);
        assertEquals(main.getString(R.string.ERR_WIFI_NOT_ENABLE), ShadowToast.getTextOfLatestToast());
        wifi(main, HOME, HOME_BSSID, 2437, false);
        click(main, R.id.btn_add);
        assertEquals(main.getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST), ShadowToast.getTextOfLatestToast());
        wifi(main, HOME, HOME_BSSID, 5180, true);
        click(main, R.id.btn_add);
        assertEquals(main.getString(R.string.ERR_NEED_24G_WIFI), ShadowToast.getTextOfLatestToast());
        assertNull(shown(main, ShowConfigGuideFragment.class));
    }

    @Test
    public void theGuideChecksTheWifiAgainAndReturnsToTheList() throws Exception {
        MainActivity main = loggedIn();
        home(main);
        click(main, R.id.btn_add);
        // The Wi-Fi is changed after the guide is shown, and the guide's start button checks it
        // again on each click.
        wifi(main, HOME, HOME_BSSID, 5180, true);
        click(main, R.id.frag_add_device_guide_start_config);
        assertEquals(main.getString(R.string.ERR_NEED_24G_WIFI), ShadowToast.getTextOfLatestToast());
        // Being joined to the plug's network at 2.4 GHz still counts as not being on the home
        // Wi-Fi.
        wifi(main, "ESP_00C0DE", "5c:cf:7f:00:00:01", 2412, true);
        click(main, R.id.frag_add_device_guide_start_config);
        assertEquals(main.getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST), ShadowToast.getTextOfLatestToast());
        wifi(main, null, null, 2437, false);
        click(main, R.id.frag_add_device_guide_start_config);
        assertEquals(main.getString(R.string.ERR_WIFI_NOT_ENABLE), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(main, ShowConfigGuideFragment.class));
        // Back from the guide, after the refusals, returns to the device list.
        main.onBackPressed();
        Phone.idle();
        assertNotNull(shown(main, MainFragment.class));
    }

    // ------------------------------------------------------------------ the plug's answers

    @Test
    public void theWifiErrorsOfThePlugShowTheirMessages() throws Exception {
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        // The same fragment is restarted for each answer, because the form comes back after each
        // error.
        plug.hears("Neighbour", "01:02:03:04:05:06", PASSWORD);
        start(f, PASSWORD);
        waitToast(R.string.ERR_NO_SSID_FOUND, 10000);
        plug.hears(HOME, "0a:0b:0c:0d:0e:0f", PASSWORD);
        start(f, PASSWORD);
        waitToast(R.string.ERR_CAN_NOT_CONNECT_TO_AP, 10000);
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        start(f, "wrong");
        waitToast(R.string.ERROR_SSID_PASSWORD_WRONG, 10000);
        assertFalse(in(f, R.id.common_progress_form).isShown());
        // the analytics reason names the plug's error
        final String reason = "smc:local-reply-failed " + main.getString(R.string.ERROR_SSID_PASSWORD_WRONG);
        assertTrue(Phone.waitFor(() -> cloud.analyticsReasons().contains(reason), 5000));
    }

    @Test
    public void theNetworkAndServerErrorsOfThePlugShowTheirMessages() throws Exception {
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        // hears returns an object whose internet flag is turned off, so the plug answers that it
        // has no internet.
        plug.hears(HOME, HOME_BSSID, PASSWORD).internet = false;
        start(f, PASSWORD);
        waitToast(R.string.ERR_DEVICE_NO_INTERNET_ACCESS, 10000);
        plug.stop();
        plug = newPlug();
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        // With the cloud server stopped, a plug that joins the Wi-Fi cannot reach the server.
        CloudServer.stop();
        start(f, PASSWORD);
        waitToast(R.string.ERR_DEVICE_CAN_NOT_CONNECT_TO_SERVER, 10000);
    }

    @Test
    public void aBusyPlugAndAPlugOfAnotherAccountSayWhy() throws Exception {
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        // A plug bound to another account refuses the logged-in account.
        plug.bindTo("bob@example.com");
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        start(f, PASSWORD);
        waitToast(R.string.ERR_CONTROLLER_LOGIN_ACCOUNT_NOT_MATCH, 10000);
        plug.stop();
        plug = newPlug();
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        // another phone is in the middle of configuring it
        try (Socket other = new Socket("127.0.0.1", PlugStandIn.CONFIG_PORT)) {
            start(f, PASSWORD);
            waitToast(R.string.ERR_DEVICE_IS_BUSY_NOW, 10000);
        }
    }

    @Test
    public void aRequestTooLongForItsLengthByteIsNotSent() throws Exception {
        // the longest name and password Wi-Fi allows (32 and 63), with a longer e-mail account
        String ssid = "CosyHome-Upstairs-Living-Room-2G";
        String password = "correct-horse-battery-staple-correct-horse-battery-staple-12345";
        plug.hears(ssid, HOME_BSSID, password);
        // A longer account than ANN's is created and logged in, so its e-mail adds to the
        // request's length.
        cloud.addAccount("annabelle.fitzgerald@example.com", "secret12");
        MainActivity main = launch();
        logIn(main, "annabelle.fitzgerald@example.com", "secret12");
        wifi(main, ssid, HOME_BSSID, 2437, true);
        start(openConfig(main), password);
        waitToast(R.string.ERR_REQUEST_INVALID_PARAM, 10000);
    }

    @Test
    public void noPlugAnsweringGivesTheTimeOut() throws Exception {
        // With no plug, the timeout toast comes after the 3000 ms search timeout, well within the
        // 10000 ms wait.
        plug.stop();
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        start(f, PASSWORD);
        waitToast(R.string.ERROR_NETWORK_TIMEOUT, 10000);
        assertFalse(in(f, R.id.common_progress_form).isShown());
    }

    @Test
    public void aPlugThatNeverRegistersEndsInTheNetworkMessage() throws Exception {
        plug.hears(HOME, HOME_BSSID, PASSWORD);
        // Up to 70000 ms is allowed for the app's wait for registration, after which it stays on
        // the config screen and the plug is not listed.
        plug.unplugAfterReply();
        MainActivity main = loggedIn();
        home(main);
        DeviceConfigFragment f = openConfig(main);
        start(f, PASSWORD);
        waitToast(R.string.ERROR_NETWORK_IS_NOT_CONNECTION, 70000);
        assertNotNull(shown(main, DeviceConfigFragment.class));
        assertFalse(Phone.screenTexts(main).contains("Plug 0001"));
    }
}
