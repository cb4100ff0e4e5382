/*
 * Three callbacks each receive a log string: success, failure, or log.
 */
package com.ellavo.cosylin.Interface;

public interface OnWifiConnectListener {
    void onWiFiConnectSuccess(String log);
    void onWiFiConnectFailure(String log);
    void onWiFiConnectLog(String log);
}
