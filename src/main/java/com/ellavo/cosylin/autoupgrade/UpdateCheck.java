/*
 * Runs one HTTP GET of the update address on AsyncTask's thread pool and reads the whole body as
 * UTF-8. It parses the body as a JSON object and turns it into an UpdateInfo through
 * UpdateInfo.createFromJSONObject. A status other than 200, an I/O error or malformed JSON all end
 * as null. onPostExecute hands the result to the listener on the UI thread. stop() cancels the
 * task, and a cancelled AsyncTask runs onCancelled instead of onPostExecute.
 */
package com.ellavo.cosylin.autoupgrade;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the latest-version JSON from the update address in the background and reports it as an
 * UpdateInfo, or null when it cannot be read. After stop() nothing is reported.
 */
public class UpdateCheck {
    private static final String TAG = "UpdateCheck";

    public interface UpdateCheckListener {
        /**
         * Runs on the UI thread; updateInfo is null when no update information was read.
         */
        void onUpdateCheckCompleted(UpdateInfo updateInfo);
    }

    private final String mUpdateUrl;
    private final UpdateCheckListener mListener;
    private CheckTask mTask;

    public UpdateCheck(String updateUrl, UpdateCheckListener listener) {
        mUpdateUrl = updateUrl;
        mListener = listener;
    }

    public void start() {
        // Each start() replaces mTask, so stop() cancels only the most recent check.
        mTask = new CheckTask();
        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateUrl);
    }

    public void stop() {
        if (mTask != null) {
            // Passing true interrupts the worker thread if it is blocked in the request.
            mTask.cancel(true);
        }
    }

    private class CheckTask extends AsyncTask<String, Void, UpdateInfo> {

        @Override
        protected UpdateInfo doInBackground(String... urls) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // A non-200 status returns null without reading the body. HttpURLConnection caches
                // the status, so the second getResponseCode in the log reports the same code
                // without a new request.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "check failed, http code: " + conn.getResponseCode());
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks. JSON needs none between tokens and allows no
                    // raw newline inside strings, so joining the lines keeps the document intact.
                    sb.append(line);
                }
                reader.close();
                return UpdateInfo.createFromJSONObject(new JSONObject(sb.toString()));
            } catch (IOException | JSONException e) {
                Log.e(TAG, "check failed: " + e.toString());
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(UpdateInfo updateInfo) {
            mListener.onUpdateCheckCompleted(updateInfo);
        }
    }
}
