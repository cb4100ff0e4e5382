package standin;

import android.app.Activity;
import android.view.View;

import com.ellavo.cosylin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): starts the cloud stand-in, launches the app as a phone launches it, plays the first-start
 * app guide through, and prints what each screen shows, with a screenshot of each in target/screens/.
 * Run with {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer.start();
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
