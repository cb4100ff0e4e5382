/*
 * Checks the app's first moments: the guide on a fresh start leading to the login screen, a login
 * that reaches the device list, and volume keys passed through to the system. Each test launches
 * MainActivity and acts on it directly.
 */
package com.ellavo.cosylin;

import android.view.KeyEvent;

import org.junit.Test;

import standin.Phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartAndLoginTest extends AppTestBase {

    @Test
    public void firstStartShowsTheGuideThenTheLoginScreen() throws Exception {
        // Launches MainActivity directly; on a first start it opens AppGuideActivity, and
        // finishing the guide and returning its result leaves the login screen showing.
        android.app.Activity main = Phone.launch();
        android.app.Activity guide = Phone.openStarted(main);
        assertTrue(guide instanceof AppGuideActivity);
        guide.findViewById(R.id.app_guide_next).performClick();
        guide.findViewById(R.id.app_guide_start).performClick();
        assertTrue(guide.isFinishing());
        Phone.returnResult(guide, main);
        assertNotNull(shown((MainActivity) main, LoginFragment.class));
        assertTrue(Phone.screenTexts(main).contains("Log in"));
    }

    @Test
    public void anAccountLogsInToTheDeviceList() throws Exception {
        // The plug is added to the account before login so its name appears once the device list
        // loads.
        cloud.addAccount("ann@example.com", "secret12");
        cloud.addPlug("ann@example.com", "plug-1", "Lamp");
        MainActivity main = launch();
        logIn(main, "ann@example.com", "secret12");
        assertNull(shown(main, LoginFragment.class));
        assertTrue(visible(main.findViewById(R.id.tab_bar)));
        waitFor(() -> Phone.screenTexts(main).contains("Lamp"));
    }

    @Test
    public void volumeKeysAreLeftToThePhone() throws Exception {
        MainActivity main = launch();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Returning false from onKeyDown for volume-up leaves the key to the system.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
    }
}
