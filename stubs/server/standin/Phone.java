package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone: the host's part that Robolectric leaves to its caller. It launches the app from its
 * manifest's launcher entry, opens the activities the app starts for a result and hands their results back,
 * waits for the app's background work, reads the texts on screen and takes a screenshot.
 */
public class Phone {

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
        idle();
        return started;
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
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
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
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

    /** Draws the activity's window as the screen shows it and writes it as a PNG. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
