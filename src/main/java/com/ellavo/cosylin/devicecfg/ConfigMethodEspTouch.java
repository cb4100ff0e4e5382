/*
 * Runs the Esptouch Wi-Fi provisioning step. prepare checks that Wi-Fi is on, and start launches
 * an AsyncTask that builds an EsptouchTask from the ConfigParams credentials and waits for a
 * device to answer. On the UI thread, a success hands the device address to a ConfigMethodBasic
 * that continues configuration. A failure reports through IConfigCompleted with error set to a
 * timeout resource. A cancel from the fragment stops both the AsyncTask and the running Esptouch
 * search, and analytics events are posted when the hosting MainActivity has a token and a unique
 * id.
 */
package com.ellavo.cosylin.devicecfg;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.DeviceConfigFragment;
import com.ellavo.cosylin.Helper.TimerHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.OnConfigCancelListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.R;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;

import java.net.InetAddress;
import java.util.List;

public class ConfigMethodEspTouch implements IConfigMethod, OnConfigCancelListener
{
    private ConfigParams params;
    private Context context;
    private IConfigCompleted listener;
    private int error;
    private EspTouchAsyncTask asyncTask;
    private String startTime;

    UmengEventHelper event;
    TimerHelper time;
    MainActivity mainActivity;

    public ConfigMethodEspTouch(Context c, ConfigParams params, IConfigCompleted listener, String startTime) {

        context = c;
        this.params = params;
        this.listener = listener;
        this.startTime = startTime;
    }

    /**
     * Returns 0 when Wi-Fi is enabled, otherwise a string resource id that serves as the error
     * code; callers such as onPostExecute treat any non-zero value as failure.
     */
    @Override
    public int prepare() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            return R.string.ERR_WIFI_NOT_ENABLE;
        }

        return 0;
    }

    /**
     * Stays 0 until onPostExecute sets it, either to the ConfigMethodBasic prepare result or to
     * the network-timeout resource, so listeners read it after onConfigCompleted.
     */
    @Override
    public int getError() {
        return error;
    }

    /**
     * The arguments are positional for doInBackground: SSID, BSSID, password, the hidden flag "NO"
     * (not hidden), and "1" as the expected number of device results.
     */
    @Override
    public void start() {
        Log.e("esp touch","start:");
        asyncTask = new EspTouchAsyncTask();
        asyncTask.execute(params.getWifiID(), params.getWifiBSSID(), params.getWifiPassword(),"NO", "1");
    }

    @Override
    public void onCancelNotify(Boolean cancel) {

        // The task is cancelled first: a search created after this sees it and stops itself.
        if(asyncTask != null ) {
            Boolean is_cancel = asyncTask.cancel(true);
            Log.e(TAG, "onCancelNotify: is cancel success : "+is_cancel);
        }
        if(mEsptouchTask != null) {
            mEsptouchTask.interrupt();
        }

    }

    private static final String TAG = "ConfigMethodEspTouch";

    /**
     * Volatile because it is assigned on the background thread and read on the UI thread in
     * onCancelNotify.
     */
    public volatile IEsptouchTask mEsptouchTask;

    private class EspTouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        // guards the creation of the esptouch task
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            Log.e("esp touch", "onPreExecute: " );
        }

        @Override
        protected void onCancelled() {
            Log.e("esp touch", "onCancelled: " );
        }

        @Override
        protected void onCancelled(List<IEsptouchResult> iEsptouchResults) {
            Log.e("Esp touch", "onCancelled: " );
            super.onCancelled(iEsptouchResults);
        }

        /**
         * Runs off the UI thread, and executeForResults blocks it until the search ends or is
         * interrupted; the returned list goes to onPostExecute.
         */
        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            Log.e("esp touch", "doInBackground: " );

            int taskResultCount;
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                String taskResultCountStr = params[4];
                boolean isSsidHidden = false;
                // Only the exact string "YES" marks the SSID hidden; any other value, including
                // the "NO" passed by start, leaves it false.
                if (isSsidHiddenStr.equals("YES")) {
                    isSsidHidden = true;
                }
                // parseInt throws on a non-numeric string; start always passes "1".
                taskResultCount = Integer.parseInt(taskResultCountStr);

                Log.e("EspTouchAsyncTask", "doInBackground: apBssid is "+apBssid );
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden,context);
                // Covers a cancel that arrived before mEsptouchTask was assigned, when
                // onCancelNotify found it null and could not interrupt it.
                if (isCancelled()) {
                    mEsptouchTask.interrupt();
                }

            }
            // The search runs outside the lock, so the lock is held only while the task is created
            // and checked.
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }

        /**
         * Both event helpers cast context to MainActivity and post only when its token and unique
         * id are both non-null; otherwise nothing is sent. The failure event carries the value
         * "smc_failed" and the success event an empty value.
         */
        private void postSmartConfigFailedEvent(String reason, String startTime){
            String account = CosyLinApp.getAccount();
            String eventName = "smcfg";
            String eventValue = "smc_failed";

            String token = ((MainActivity) context).getToken();
            String uniqueId = ((MainActivity) context).getUniqueId();

            if(token != null && uniqueId != null){
                Analytics.Event event = new Analytics.Event(account, eventName, eventValue, reason, startTime);
                Analytics.instance().postEvent(event, token, uniqueId);
            }
        }

        private void postSmartConfigSuccessEvent(String reason, String startTime){
            String account = CosyLinApp.getAccount();
            String eventName = "smcfg";
            String eventValue = "";

            String token = ((MainActivity) context).getToken();
            String uniqueId = ((MainActivity) context).getUniqueId();

            if(token != null && uniqueId != null){
                Analytics.Event event = new Analytics.Event(account, eventName, eventValue, reason, startTime);
                Analytics.instance().postEvent(event, token, uniqueId);
            }
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {

            Log.e("esp touch", "onPostExecute: " );

            IEsptouchResult firstResult = result.get(0);
            InetAddress deviceIP = null;
            ConfigEventDate Umengdate = new ConfigEventDate();
            String account = CosyLinApp.getAccount();
            String visitorID = CosyLinApp.getVisitorID();
            String eventName = "smcfg";

            new Analytics.Event(account, visitorID, eventName);

            // A cancelled search ends silently: no event is posted and the listener is not called.
            if (firstResult.isCancelled()) {
                return;
            }

            // check whether the task is ok
            if(firstResult.isSuc()) {
                String reason = "smc:find-device-success";
                postSmartConfigSuccessEvent(reason, startTime);
                Umengdate.SmcFindDevice(true);

                StringBuilder sb = new StringBuilder();
                int count = 0;
                int maxDisplayCount = 5;
                // Reads at most five results, and deviceIP ends up as the last address read; with
                // seven results it is the fifth, and the note reports 2 more.
                for (IEsptouchResult resultInList : result) {
                    sb.append("Esptouch success, bssid = "
                            + resultInList.getBssid()
                            + ",InetAddress = "
                            + resultInList.getInetAddress()
                            .getHostAddress() + "\n");

                    deviceIP = resultInList.getInetAddress();
                    count++;
                    if (count >= maxDisplayCount) {
                        break;
                    }
                }

                if (count < result.size()) {
                    sb.append("\nthere's " + (result.size() - count)
                            + " more result(s) without showing\n");
                }

                Boolean isSmartConfig = true;

                // The follow-up method reuses the same parameters, listener and start time and
                // receives the found address. When its prepare returns 0, the fragment's cancel
                // listener is switched to it, which requires listener to be a
                // DeviceConfigFragment.
                ConfigMethodBasic cb = new ConfigMethodBasic(context, ConfigMethodEspTouch.this.params, listener, deviceIP, isSmartConfig, Umengdate,startTime);
                error = cb.prepare();
                // If the follow-up cannot prepare, the listener is told at once with that error,
                // and this method stays registered for cancel.
                if (error != 0) {
                    listener.onConfigCompleted(ConfigMethodEspTouch.this, isSmartConfig, Umengdate, startTime);
                    return;
                }

                ((DeviceConfigFragment)listener).removeListener(ConfigMethodEspTouch.this);
                ((DeviceConfigFragment)listener).addListener(cb);

                // continue configuration with the found device address
                cb.start();

                return;
            } else {

                Umengdate.SmcFindDevice(false);
                // Set before notifying so the listener can read the timeout through getError.
                error = R.string.ERROR_NETWORK_TIMEOUT;

                String reason = "smc:find-device-failed";
                postSmartConfigFailedEvent(reason, startTime);

                Boolean isSmartConfig = true;
                listener.onConfigCompleted(ConfigMethodEspTouch.this, isSmartConfig, Umengdate,startTime);
            }
        }
    }

}
