package com.ellavo.cosylin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The device jobs: the device list, the device screen, device info, edit, countdown, power history. */
public class DeviceTest extends AppTestBase {
    static final String ANN = "ann@example.com";
    static final String LAMP = "0123456789ab-lamp";
    static final String FAN = "0123456789ab-fan1";

    /** Ann with her lamp (online, drawing 60 W when on) logs in and sees the device list. */
    private MainActivity annWithLamp() throws Exception {
        cloud.addAccount(ANN, "secret12");
        cloud.addPlug(ANN, LAMP, "Lamp");
        cloud.report(LAMP, true, 60, 230, 0.26);
        cloud.report(LAMP, false, 0, 230, 0);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity main = launch();
        logIn(main, ANN, "secret12");
        waitFor(() -> row(main, "Lamp") != null);
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.frag_main_all_device_list);
    }

    /** The list row showing that name, or null. */
    private static View row(MainActivity main, String name) {
        ListView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.device_list_item_name)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private DeviceFragment openDevice(MainActivity main, String name) throws Exception {
        ListView list = list(main);
        View r = row(main, name);
        list.performItemClick(r, list.indexOfChild(r), 0);
        waitFor(() -> shown(main, DeviceFragment.class) != null);
        return shown(main, DeviceFragment.class);
    }

    @Test
    public void theDeviceListShowsEachPlugAndSwitchesIt() throws Exception {
        MainActivity main = annWithLamp();
        View lamp = row(main, "Lamp");
        assertEquals(" Online", text(lamp, R.id.device_list_item_status_text));
        assertEquals("My device", text(lamp, R.id.device_list_item_sign_text));
        System.out.println("DBG before " + main.getMain().getDevice(LAMP).getRelay() + " sel=" + lamp.findViewById(R.id.device_list_item_on_off).isSelected());
        lamp.findViewById(R.id.device_list_item_on_off).performClick();
        Phone.waitFor(() -> false, 2000);
        System.out.println("DBG after " + main.getMain().getDevice(LAMP).getRelay() + " p=" + main.getMain().getDevice(LAMP).getPower());
        waitFor(() -> main.getMain().getDevice(LAMP).isRelayOpen());
        assertEquals("60.00", main.getMain().getDevice(LAMP).getPower());
        assertTrue(row(main, "Lamp").findViewById(R.id.device_list_item_on_off).isSelected());
    }

    @Test
    public void theDeviceScreenShowsReadingsAndSwitches() throws Exception {
        MainActivity main = annWithLamp();
        DeviceFragment f = openDevice(main, "Lamp");
        View v = f.getView();
        waitFor(() -> text(v, R.id.frag_device_voltage).equals("230.00 V"));
        assertEquals("Off", text(v, R.id.frag_device_btn_switch));
        click(main, R.id.frag_device_btn_switch);
        waitFor(() -> text(v, R.id.frag_device_btn_switch).equals("On"));
        assertEquals("60.00 W", text(v, R.id.frag_device_power));
        click(main, R.id.frag_device_btn_return);
        assertNotNull(shown(main, MainFragment.class));
    }
}
