/*
 * Runs device setup over the device's own access point. prepare() checks that Wi-Fi is on and the
 * phone has joined an SSID containing "ESP_", returning 0 or a string resource id that names the
 * error. In the not-joined case it also records the failed step and posts an analytics event.
 * start() resolves the device's fixed address, builds a ConfigMethodBasic, runs its prepare, and
 * either reports failure to the listener or registers the basic config with the fragment and
 * starts it.
 */
package com.ellavo.cosylin.devicecfg;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.DeviceConfigFragment;
import com.ellavo.cosylin.Interface.OnConfigCancelListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConfigMethodApn implements IConfigMethod, OnConfigCancelListener {
    
	/**
	 * Read once at class load from the "apn.address" system property, falling back to 192.168.4.1.
	 */
	private static final String DEVICE_FIXED_APN_ADDRESS = System.getProperty("apn.address", "192.168.4.1");
	
	private Context context;
	private ConfigParams params;
	private IConfigCompleted listener;
	/**
	 * Holds the last result of basic.prepare(); it stays 0 until start() has run.
	 */
	private int error;
	private String startTime;

	private ConfigEventDate UmengDate; 
	private Analytics.Event localEvent;
	
	public ConfigMethodApn(Context context, ConfigParams params,
			IConfigCompleted listener,String time) {
		this.context = context;
		this.params = params;
		this.listener = listener;
		this.startTime = time;
		
	}

	@Override
	//进行申请前先台扫描是否开启APN热点  ，这里就更新umeng post err  ，这里就返回提示
	public int prepare() {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// check wifi manager has enabled.
		if (!wifiMgr.isWifiEnabled()) {
			return R.string.ERR_WIFI_NOT_ENABLE;
		}
		
		// check the phone has joined the device's ESP_ access point.
		WifiInfo connectionInfo = wifiMgr.getConnectionInfo();
		// getSSID() often returns the name wrapped in double quotes, which the contains check
		// below still matches.
		if (null != connectionInfo) {
			String ssid = connectionInfo.getSSID();
			if ((null != ssid) && ssid.contains("ESP_")) {
				return 0;
			}
		}
		// UmengDate is only created on this path; when prepare returns 0 it stays null, and
		// start() passes that null into ConfigMethodBasic.
		UmengDate = new ConfigEventDate();
		UmengDate.ApnFindDevice( false);
		 postAPNConfigFailedEvent( "apn:failed:can-not-find-device" ,startTime);
		return R.string.ERR_NEED_JOIN_ESP_WIFI_FIRST;
	}

	@Override
	public int getError() {
		return error;
	}

	@Override
	public void start() {
		
		
		try {
			// An IP literal is parsed without a DNS lookup; if an UnknownHostException is thrown,
			// it is only printed and the listener is never told.
			InetAddress addr = InetAddress.getByName(DEVICE_FIXED_APN_ADDRESS);
			ConfigMethodBasic basic = new ConfigMethodBasic(context, params,
					listener, addr, false,UmengDate,startTime);

			error = basic.prepare();
			if (error != 0) {
				// Failure is reported with this ApnConfig object as the source, not with the inner
				// basic instance.
				listener.onConfigCompleted(this, false,UmengDate,startTime);
				return;
			}

			((DeviceConfigFragment) listener).addListener(basic);

			// Just before this, listener is cast to DeviceConfigFragment so basic can be
			// registered with it; any other IConfigCompleted implementation throws
			// ClassCastException there.
			basic.start();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	
	private void postAPNConfigFailedEvent(String reason,String startTime) {
		// context must be a MainActivity for the token and id lookups, and the event is only
		// posted when both values are non-null.
		String account =CosyLinApp.getAccount();
		String eventID = "apncfg";
		String eventValue =ConfigEventDate.KEY_UMENG_EVT_APN_FAILED;
		String token =((MainActivity) context).getToken() ;
		String uniqueId =((MainActivity) context).getUniqueId() ;
		if (token != null && uniqueId != null) {
			Analytics.Event event = new Analytics.Event(account, eventID, eventValue, reason,startTime);
			Analytics.instance().postEvent(event,token, uniqueId);
			}
	}

	@Override
	public void onCancelNotify(Boolean self) {
		// Cancellation is only logged; no state changes and basic is not stopped here.
		Log.e("ConfigMethodApn", "onCancelNotify: apn config cancel");
		
	}
}
