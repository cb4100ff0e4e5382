package com.ellavo.cosylin;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.CloudServer;
import standin.Phone;

import static org.junit.Assert.assertTrue;

/** Runs each test against a fresh cloud stand-in, with the app launched as a phone launches it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // The app keeps its message and analytics stores at a fixed path, which outlives a test: start each empty.
        File[] stores = new File("/data/data/com.ellavo.cosylin/databases").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        // A new process starts with no message listeners; earlier tests' screens are gone.
        MsgManager.instance().getList().clear();
        CloudServer.stop();
        cloud = CloudServer.start();
    }

    @After
    public void stopCloud() throws Exception {
        // Requests still on their way finish against this test's cloud, not a stopped one.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Phone.waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty(), 5000);
        CloudServer.stop();
    }

    /** Launches the app; on a first start plays the app guide through to the login screen. */
    protected MainActivity launch() throws Exception {
        Activity main = Phone.launch();
        Activity guide = Phone.openStarted(main);
        if (guide != null) {
            guide.findViewById(R.id.app_guide_start).performClick();
            Phone.returnResult(guide, main);
        }
        return (MainActivity) main;
    }

    /** Types account and password into the login screen and taps Log in; waits for the device list. */
    protected void logIn(MainActivity main, String account, String password) throws Exception {
        type(main, R.id.frag_login_account, account);
        type(main, R.id.frag_login_password, password);
        main.findViewById(R.id.frag_login_btn_login).performClick();
        waitFor(() -> shown(main, MainFragment.class) != null);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        Phone.idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Phone.idle();
    }

    /** The fragment of that class that is added and not hidden, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && !f.isHidden() && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", Phone.waitFor(condition, 10000));
    }

    /** Waits until no request of the app is running or queued. */
    protected static void waitForRequests() throws Exception {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Measures and lays out the window at a phone's size, so lists make their rows. */
    protected static void layOut(MainActivity main) {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Phone.idle();
    }

    protected static boolean visible(View v) {
        return v != null && v.isShown();
    }
}
