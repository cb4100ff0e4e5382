/*
 * Holds the Wi-Fi credentials and addressing values that the configuration methods read. The
 * constructor fills private fields that expose only getters, while wifiManager and homeWifiID are
 * public fields that callers set directly.
 */
package com.ellavo.cosylin.devicecfg;

import android.net.wifi.WifiManager;

public class ConfigParams {

    private String wifiID;
    private String wifiPassword;
    private String wifiGateway;
    private String wifiDNS;
    private String account;
    private String ip;
    private String wifiBSSID;

    /**
     * Callers must pass SSID, BSSID, password, gateway, DNS, account and ip in that order; the
     * BSSID comes second here even though its getter is listed last.
     */
    public ConfigParams(String wifiID, String wifiBSSID, String wifiPassword, String wifiGateway, String wifiDNS, String account, String ip) {
        this.wifiID = wifiID;
        this.wifiPassword = wifiPassword;
        this.wifiGateway = wifiGateway;
        this.wifiDNS = wifiDNS;
        this.account = account;
        this.ip = ip;

        this.wifiBSSID = wifiBSSID;
    }

    public String getWifiID() {
        return wifiID;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getWifiGateway() {
        return wifiGateway;
    }

    public String getWifiDNS() {
        return wifiDNS;
    }

    public String getAccount() {
        return account;
    }

    public String getIp() {
        return ip;
    }

    public WifiManager wifiManager;

    public String homeWifiID;

    public String getWifiBSSID(){
        return wifiBSSID;
    }
}
