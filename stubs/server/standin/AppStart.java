package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.ellavo.cosylin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start (README): starts the cloud and plug stand-ins, launches the app as a phone launches it, plays the
 * first-start app guide through, and prints what each screen shows, with a screenshot of each in target/screens/.
 * Run with {@code mvn test -Dtest=AppStart}. The user's own taps and typing on the main screen come as
 * {@code -Dstart.steps="type <id> <text>; click <id>; ok"} (ok taps the positive button of the dialog on top), and
 * accounts the cloud holds as {@code -Dstart.accounts=<e-mail>:<password>,...}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start();
        for (String account : System.getProperty("start.accounts", "").split(",")) {
            if (account.contains(":")) {
                cloud.addAccount(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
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
            int n = 0;
            for (String step : System.getProperty("start.steps", "").split(";")) {
                String[] words = step.trim().split(" ", 3);
                if (words[0].equals("ok")) {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else if (words.length > 1) {
                    View view = main.findViewById(main.getResources().getIdentifier(words[1], "id", main.getPackageName()));
                    if (words[0].equals("type")) {
                        ((EditText) view).setText(words.length > 2 ? words[2] : "");
                    } else {
                        view.performClick();
                    }
                } else {
                    continue;
                }
                // the app's server requests answer meanwhile
                Phone.waitFor(() -> false, 2000);
                show("step-" + (++n), main);
            }
        } finally {
            plug.stop();
            CloudServer.stop();
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        Phone.idle();
        File png = new File("target/screens/" + name + ".png");
        Phone.screenshot(activity, png);
        System.out.println("== " + name + " (" + png + ")\n" + Phone.screenTexts(activity));
    }
}
