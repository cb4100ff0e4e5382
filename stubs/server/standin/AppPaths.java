package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the cloud server stand-in: the latest app version and its package, and the analytics
 * events the app uploads.
 */
class AppPaths implements CloudServer.Handler {

    static final String APK_PATH = "/app/cosylin.apk";

    private final CloudServer s;

    private AppPaths(CloudServer s) {
        this.s = s;
    }

    static void register(CloudServer s) {
        s.route(new AppPaths(s), "/app/latest", APK_PATH, "/postAnalytics");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object handle(CloudServer.Call c) {
        switch (c.path) {
            case "/app/latest":
                // -> {apkVersionCode, apkVersion, apkUpdateMessage:[...], apkUrl}; no token needed
                return Json.obj("apkVersionCode", (long) s.apkVersionCode, "apkVersion", s.apkVersion,
                        "apkUpdateMessage", s.apkNotes, "apkUrl", CloudServer.baseUrl() + APK_PATH);
            case APK_PATH:
                c.replyHeader("Content-Type", "application/vnd.android.package-archive");
                return s.apk;
            default: {
                // "/postAnalytics": tk, [event, ...] -> [the ids kept]
                c.account();
                List<Object> ids = new ArrayList<Object>();
                for (Object e : (List<Object>) c.json()) {
                    s.analytics.add((Map<String, Object>) e);
                    ids.add(((Map<String, Object>) e).get("id"));
                }
                return ids;
            }
        }
    }
}
