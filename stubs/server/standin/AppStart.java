package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ellavo.cosylin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start (README): starts the cloud and plug stand-ins, launches the app as a phone launches it, plays the
 * first-start app guide through, and prints what each screen shows (with the toast shown since the step before and
 * the dialog on top), with a screenshot of each in target/screens/. Run with {@code mvn test -Dtest=AppStart}.
 * The user's steps come as {@code -Dstart.steps="type <id> <text>; click <id>; row <list id> <n>; mailcode <id>;
 * ok; cancel; back"} and go to the activity on top; accounts the cloud holds as
 * {@code -Dstart.accounts=<e-mail>:<password>,...}, and their plugs as {@code -Dstart.plugs=<e-mail>:<name>,...}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static int toastsSeen;

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start();
        for (String account : System.getProperty("start.accounts", "").split(",")) {
            if (account.contains(":")) {
                cloud.addAccount(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
            }
        }
        String[] plugs = System.getProperty("start.plugs", "").split(",");
        for (int i = 0; i < plugs.length; i++) {
            if (plugs[i].contains(":")) {
                cloud.addPlug(plugs[i].substring(0, plugs[i].indexOf(':')), "plug-" + (i + 1),
                        plugs[i].substring(plugs[i].indexOf(':') + 1));
            }
        }
        // The plug is on this machine: the ESPTouch target and the APN address point here.
        System.setProperty("esptouch.target", "127.0.0.1");
        System.setProperty("apn.address", "127.0.0.1");
        PlugStandIn plug = new PlugStandIn("plug-5ccf7f000001", "5c:cf:7f:00:00:01");
        plug.start();
        try {
            Activity main = Phone.launch();
            Activity guide = Phone.openStarted(main);
            if (guide != null) {
                show("app-guide", guide);
                guide.findViewById(R.id.app_guide_next).performClick();
                guide.findViewById(R.id.app_guide_start).performClick();
                Phone.returnResult(guide, main);
            }
            show("login", main);
            Deque<Activity> screens = new ArrayDeque<Activity>();
            screens.push(main);
            int n = 0;
            for (String step : System.getProperty("start.steps", "").split(";")) {
                String[] words = step.trim().split(" ", 3);
                if (words[0].isEmpty()) {
                    continue;
                }
                String undone = step(screens.peek(), words, cloud);
                if (undone != null) {
                    System.out.println("-- cannot do \"" + step.trim() + "\": " + undone);
                    continue;
                }
                // the app's server requests answer meanwhile
                Phone.waitFor(() -> false, 2000);
                if (!follow(screens)) {
                    System.out.println("== the app has closed");
                    break;
                }
                show("step-" + (++n), screens.peek());
            }
        } finally {
            plug.stop();
            CloudServer.stop();
        }
    }

    /** Does one step on the activity on top; returns why it cannot be done, or null. */
    private static String step(Activity top, String[] words, CloudServer cloud) {
        if (words[0].equals("ok") || words[0].equals("cancel")) {
            Dialog dialog = Phone.dialogOnTop();
            Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(
                    words[0].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE) : null;
            if (button == null || !button.isShown()) {
                return dialog == null ? "no dialog is open" : "the dialog has no such button";
            }
            button.performClick();
            return null;
        } else if (words[0].equals("back")) {
            Phone.back(top);
            return null;
        }
        View view = words.length > 1 ? Phone.find(top, words[1]) : null;
        if (view == null) {
            return words.length > 1 ? "this screen has no " + words[1] : "no view named";
        } else if (!view.isShown() || !view.isEnabled()) {
            return words[1] + (view.isShown() ? " is disabled" : " is hidden");
        }
        String text = words.length > 2 ? words[2] : "";
        if (words[0].equals("mailcode")) {
            text = cloud.lastMailedCode();
            if (text == null) {
                return "no code has been mailed";
            }
        }
        if (words[0].equals("type") || words[0].equals("mailcode")) {
            if (!(view instanceof EditText)) {
                return words[1] + " is not a text field";
            }
            ((EditText) view).setText(text);
        } else if (words[0].equals("click")) {
            view.performClick();
        } else if (words[0].equals("row")) {
            if (!(view instanceof ListView) || !text.matches("\\d+")) {
                return "row takes a list and a number";
            } else if (!Phone.tapRow(top, (ListView) view, Integer.parseInt(text))) {
                return words[1] + " shows no row " + text;
            }
        } else {
            return "no such step";
        }
        return null;
    }

    /**
     * Opens what the app started on top, and closes finished activities, handing back their results, so that
     * the top is the activity the user sees. False when the app has closed.
     */
    private static boolean follow(Deque<Activity> screens) throws Exception {
        while (true) {
            Activity top = screens.peek();
            Activity started = Phone.openStarted(top);
            if (started != null) {
                screens.push(started);
            } else if (!top.isFinishing()) {
                return true;
            } else if (screens.size() == 1) {
                return false;
            } else {
                screens.pop();
                Phone.returnResult(top, screens.peek());
                Phone.backTo(screens.peek());
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        Phone.idle();
        File png = new File("target/screens/" + name + ".png");
        Phone.screenshot(activity, png);
        StringBuilder out = new StringBuilder("== " + name + " (" + png + ")\n" + Phone.screenTexts(activity));
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = Phone.dialogOnTop();
        if (dialog != null) {
            out.append("-- dialog:\n").append(Phone.texts(dialog.getWindow().getDecorView()));
        }
        System.out.println(out);
    }
}
