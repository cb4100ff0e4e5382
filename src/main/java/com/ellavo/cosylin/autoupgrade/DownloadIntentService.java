/*
 * Downloads an APK from a given address to update.apk in the app's external files folder on the
 * IntentService worker thread, then starts an ACTION_VIEW intent so the package installer opens
 * the file. startActionFoo packs the address into an intent with ACTION_FOO. onHandleIntent
 * accepts only that action and passes the address to handleActionFoo. IntentService queues
 * requests and handles them one at a time, and each request writes over the same file. A failed
 * download is logged and no installer is started.
 */
package com.ellavo.cosylin.autoupgrade;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK on the service's worker thread, then opens the system installer on it.
 */
public class DownloadIntentService extends IntentService {
    private static final String TAG = "DownloadIntentService";

    private static final String ACTION_FOO = "com.ellavo.cosylin.autoupgrade.action.FOO";
    private static final String EXTRA_PARAM1 = "com.ellavo.cosylin.autoupgrade.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.ellavo.cosylin.autoupgrade.extra.PARAM2";

    private static final String APK_FILE_NAME = "update.apk";

    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    /**
     * param1 is the APK address; param2 is carried along but not used.
     */
    public static void startActionFoo(Context context, String param1, String param2) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.setAction(ACTION_FOO);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_FOO.equals(intent.getAction())) {
            handleActionFoo(intent.getStringExtra(EXTRA_PARAM1));
        }
    }

    /**
     * The file goes to the app's external files folder, which the installer can read.
     */
    private void handleActionFoo(String url) {
        File dir = getExternalFilesDir(null);
        // Without external storage there is no folder to write to, so nothing is downloaded or
        // installed.
        if (dir == null) {
            Log.e(TAG, "no external files dir, download skipped");
            return;
        }
        File apk = new File(dir, APK_FILE_NAME);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect step waits up to 15 s and each read up to 30 s. A timeout throws an
            // IOException, which the catch below handles.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            // FileOutputStream without append truncates any update.apk left by an earlier
            // download.
            OutputStream out = new FileOutputStream(apk);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + e.toString());
            // Returning here skips the installer, so a failed or partial download is never offered
            // for installation.
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
}
