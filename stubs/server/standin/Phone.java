package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone: the host's part that Robolectric leaves to its caller. It launches the app from its
 * manifest's launcher entry, opens the activities the app starts for a result and hands their results back,
 * waits for the app's background work, reads the texts on screen and takes a screenshot. It finds the view the
 * user taps, taps list rows, and its back key goes to the dialog on top or else to the activity.
 */
public class Phone {

    /** The activities opened for a result: only these hand one back. */
    private static final Set<Activity> FOR_RESULT = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /** Launches the app as the home screen does: the launcher intent of the package. */
    public static Activity launch() throws Exception {
        // A phone is in touch mode once tapped: list rows are not "selected" then.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that {@code from} started last, as the system would. Null when it started none. */
    public static Activity openStarted(Activity from) throws Exception {
        boolean forResult = shadowOf(from).peekNextStartedActivityForResult() != null;
        Intent intent = shadowOf(from).peekNextStartedActivityForResult() == null
                ? shadowOf(from).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivityForResult().intent;
        // Robolectric keeps each start in more than one record: clear them, so the next call sees only a new start.
        shadowOf(from).clearNextStartedActivities();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(cls, intent).setup().get();
        if (forResult) {
            FOR_RESULT.add(started);
        }
        idle();
        return started;
    }

    /** Hands the result of a finished activity back to the one that started it, when it started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        if (FOR_RESULT.remove(finished)) {
            ShadowActivity shadow = shadowOf(finished);
            shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        idle();
    }

    /**
     * Brings an activity back to the front, as when the activity the app started on top of it finishes: the
     * system had stopped it, and now restarts it.
     */
    public static void backTo(Activity activity) {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().restart().start().resume();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background requests post their results to it). */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the visible text views, top to bottom, one a line. */
    public static String screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views in that view, top to bottom, one a line. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    /** The dialog on top while one is open, or null. */
    public static Dialog dialogOnTop() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The back key: the open dialog takes it, else the activity. */
    public static void back(Activity activity) {
        Dialog dialog = dialogOnTop();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
        }
        idle();
    }

    /** The view with that id name that the screen shows, else one that it hides, else null. */
    public static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View shown = id == 0 ? null : shownWithId(activity.getWindow().getDecorView(), id);
        return shown != null || id == 0 ? shown : activity.findViewById(id);
    }

    private static View shownWithId(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        } else if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownWithId(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the n-th visible row of the list (from 0); false when the list shows no such row. */
    public static boolean tapRow(Activity activity, ListView list, int n) {
        layOut(activity.getWindow().getDecorView());
        View row = list.getChildAt(n);
        if (row == null) {
            return false;
        }
        int position = list.getFirstVisiblePosition() + n;
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        return true;
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    /** Lays the window out on the phone's screen, as it is before it draws. */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
    }

    /** Draws the activity's window as the screen shows it and writes it as a PNG. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        layOut(root);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
