/*
 * Shows a guide screen before a device is added. When the user starts configuration, it reads the
 * phone's current Wi‑Fi connection and hands its SSID and BSSID to MainActivity.
 * showConfigFragment calls parseCurrentWifiInfo, which fills homeWifiSSID, homeWifiBSSID and
 * homeNetWorkId, and goes on only if homeWifiSSID is left non-null. Most failed checks show an
 * error through UIHelper, and the finally block then clears homeWifiSSID. The return button and
 * back press both lead to MainActivity's main fragment, and back-press registration follows the
 * fragment's hidden state.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.umeng.analytics.MobclickAgent;

/*
	* 增加设备时，显示开始配置的引导图层
	* */
public class ShowConfigGuideFragment extends Fragment implements View.OnClickListener,OnBackPressedListener
{
	/**
	 * Non-null only after a fully successful parseCurrentWifiInfo; any failed check leaves it
	 * null.
	 */
	private String homeWifiSSID;
	/**
	 * Not cleared on failure, so it can keep a value from an earlier call; showConfigFragment
	 * therefore also checks homeWifiSSID.
	 */
	private String homeWifiBSSID;
	private int homeNetWorkId;
	private static final String TAG = "ShowConfigGuideFragment";
	
	/**
	 * 获得一个实例
	 *
	 * @return 将要实例化的Fragment
	 */
	public static ShowConfigGuideFragment newInstance()
	{
		ShowConfigGuideFragment showConfigGuideFragment = new ShowConfigGuideFragment();

		return showConfigGuideFragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.fragment_device_config_guide, container, false);
		Button startConfigBtn = (Button) v.findViewById(R.id.frag_add_device_guide_start_config);
		startConfigBtn.setOnClickListener(this);
		ImageButton btnReturn = (ImageButton) v.findViewById(R.id.frag_config_guide_btn_return);
		btnReturn.setOnClickListener(this);
		// Registers for back presses on first display; onHiddenChanged keeps the registration in
		// step after that.
		setBackListener(this);
		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			hideTab();
			setBackListener(this);
		} else
		{
			setBackListener(null);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (isVisible())
		{
			hideTab();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("ConfigGuidePage");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.e(TAG, "onPause: ");
		MobclickAgent.onPageEnd("ConfigGuidePage");
	}

	private void hideTab()
	{
		// Unlike setBackListener, this does not check getActivity for null.
		MainActivity ma = (MainActivity) getActivity();
		ma.hideTab();
	}

	private void setBackListener(OnBackPressedListener listener)
	{
		if (getActivity() != null)
		{
			((MainActivity) getActivity()).setOnBackPressedListener(listener);
		}
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.frag_config_guide_btn_return:
			{
				showMainFragment();
				break;
			}
			case R.id.frag_add_device_guide_start_config:
			{
				showConfigFragment();
				break;
			}
			default:
				break;
		}
	}

	private void showMainFragment()
	{
		MainActivity ma = (MainActivity) getActivity();
		ma.showMainFragment();
	}

	@Override
	public void onBack()
	{
		showMainFragment();
		Log.e(TAG, "onBack");
	}
	private void showConfigFragment()
	{
		MainActivity ma = (MainActivity) getActivity();
		parseCurrentWifiInfo();
		// Both values are non-null only when every check in parseCurrentWifiInfo passed. Otherwise
		// just a log line is written here, because any error message was already shown.
		if (homeWifiSSID != null && homeWifiBSSID != null)
		{
			Log.e(TAG, "showConfigFragment: the latest wifi name is " + homeWifiSSID);
			// Empty capabilities and false mark this path apart from a pick in the Wi‑Fi list,
			// which passes true.
			ma.showDeviceCfgFragmentWithParameters(homeWifiSSID, homeWifiBSSID, "", false);
		} else
		{
			Log.e(TAG, "showConfigGuideFragment:  the wifi is off line ");
		}
	}

	private void parseCurrentWifiInfo()
	{
		// Stays false on every early return, so the finally block nulls homeWifiSSID even for the
		// Wi‑Fi-off return that happens before the explicit reset below.
		boolean succeed = false;
		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try
		{
			if (!wifiManager.isWifiEnabled())
			{
				UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_WIFI_NOT_ENABLE));
				return;
			}
			homeWifiSSID = null;

			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (null == wifiInfo)
			{
				UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST));
				return;
			}

			Log.e(TAG, "scanWifi, home wifi information: " + wifiInfo.toString());
			Log.e(TAG, "scanWifi, home wifiSSID: " + wifiInfo.getSSID() + " networkId: " + wifiInfo.getNetworkId() + " bssid: " + wifiInfo.getBSSID());
			homeNetWorkId = wifiInfo.getNetworkId();
			homeWifiBSSID = wifiInfo.getBSSID();
			homeWifiSSID = wifiInfo.getSSID();

			ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Having a WifiInfo object does not show that the link is up, so the connected state
			// of the Wi‑Fi network is checked as well.
			if (!mWifi.isConnected())
			{
				Log.e(TAG, "parseCurrentWifiInfo:  check witi is connect or not.if not connect the wifi ,this will be executed");
				UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST));
				return;
			}

			if (null == homeWifiSSID)
			{
				Log.e(TAG, "parseCurrentWifiInfo: wifi id is null");
				return;
			}

			// WifiManager reports SSIDs that decode as UTF-8 wrapped in double quotes, so one
			// leading and one trailing quote are stripped; for example "\"Home\"" becomes "Home".
			homeWifiSSID = homeWifiSSID.replaceFirst("^\"", "");
			homeWifiSSID = homeWifiSSID.replaceFirst("\"$", "");
			Log.e(TAG, "scanWifi, home wifi networkId: " + homeNetWorkId);

			// WifiInfo.getFrequency exists only from API 21 on, so older devices skip the band
			// check and accept any band.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Log.e(TAG, "wifiInfo.getFrequency() : " + wifiInfo.getFrequency());
				// Above 4000 MHz is the 5 GHz band, rejected with the same error
				// SelectWifiFragment uses; for example 5180 fails and 2437 passes.
				if (wifiInfo.getFrequency() > 4000)
				{
					UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_NEED_24G_WIFI));
					return;
				}
			}

			succeed = true;
		} finally
		{
			// Clears the SSID on every path that did not reach succeed = true, including early
			// returns and exceptions; showConfigFragment relies on this to decide whether to go
			// on.
			if (!succeed)
			{
				homeWifiSSID = null;
			}
		}
	}

}
