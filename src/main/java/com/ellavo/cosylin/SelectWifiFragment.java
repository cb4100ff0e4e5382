/*
 * Lists nearby Wi‑Fi networks in two lists split by band, lets the user pick one for device
 * configuration, and refreshes the lists on a swipe-down. onCreateView wires the views and builds
 * two WifiFragmentAdapter instances over the two row lists, then calls getWiFiList, which empties
 * those lists and refills them from WifiManager scan results. A tap on a 2.4 GHz row passes that
 * row's SSID, BSSID and capabilities to MainActivity, while a tap on a 5 GHz row only shows an
 * error. While shown, the fragment registers itself as MainActivity's back-press listener, and it
 * clears that registration when hidden.
 */
package com.ellavo.cosylin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavo.cosylin.Adapter.WifiFragmentAdapter;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.ViewPackage.RefreshListview;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectWifiFragment extends Fragment implements View.OnClickListener,OnBackPressedListener,
	AdapterView.OnItemClickListener{
	
	/**
	 * Key under which every row map stores its Object[]; getWiFiList writes it and onItemClick
	 * reads it back.
	 */
	public static final String ITEM_KEY = "ITEM";
	private RefreshListview availableNetworkList;
    private RefreshListview unavailableNetworkList;	
	private SwipeRefreshLayout swipeRefreshLayout;
	private WifiManager wifiManager;
	private WifiFragmentAdapter availableAdapter;		//2.4G wifi列表的适配器
	private WifiFragmentAdapter unavailableAdapter;       //5G wifi列表的适配器
	/**
	 * Each row is a map holding one Object[] under ITEM_KEY, in the order SSID, capabilities,
	 * frequency, level, BSSID. availableNetworks feeds availableAdapter (2.4G) and
	 * unavailableNetworks feeds unavailableAdapter (5G).
	 */
	private ArrayList<HashMap<String, Object>> availableNetworks = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> unavailableNetworks = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater layoutInflater;
	private TextView textViewAvailable;
	private TextView textViewUnvailable;
	private View mProgressForm;

	private static final String TAG = "SelectWifiFragment";
	/**
	 * Set as the tags of the two list views so onItemClick can tell which list a tap came from by
	 * comparing parent.getTag().
	 */
	public static final String available_NetworkList = "available";
	public static final String unavailable_NetworkList = "unavailable";
	
	public SelectWifiFragment()
	{

	}

	public static SelectWifiFragment newInstance()
	{
		SelectWifiFragment selectWifiFragment = new SelectWifiFragment();

		return selectWifiFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@SuppressLint("WrongViewCast")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		layoutInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_select_wifi, container, false);
		mProgressForm = v.findViewById(R.id.common_progress_form);
		// Made clickable and focusable so the progress overlay takes touches itself rather than
		// letting them reach the lists below it.
		mProgressForm.setClickable(true);
		mProgressForm.setFocusable(true);
		
		ImageButton fragmentReturnBtn = (ImageButton) v.findViewById(R.id.frag_select_wifi_return);
		fragmentReturnBtn.setOnClickListener(this);

		textViewAvailable = (TextView) v.findViewById(R.id.textView_available);
		textViewUnvailable = (TextView) v.findViewById(R.id.textView_unavailable);
		if(textViewUnvailable.isFocused() || textViewAvailable.isFocused()){
			swipeRefreshLayout.setEnabled(false);
		}
		
		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.id_swipe_ly);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_light);
		// onRefresh runs getWiFiList synchronously, so the spinner can be stopped as soon as it
		// returns.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			
				public void onRefresh() {
				getWiFiList();
				swipeRefreshLayout.setRefreshing(false);
				
			}
		});
		
		availableNetworkList = (RefreshListview) v.findViewById(R.id.available_networks_list);
		availableNetworkList.setOnItemClickListener(this);
		availableNetworkList.setTag(available_NetworkList);
		registerForContextMenu(availableNetworkList);//为可用网络列表注册上下文菜单
		
		unavailableNetworkList = (RefreshListview) v.findViewById(R.id.unavailable_networks_list);
		unavailableNetworkList.setOnItemClickListener(this);
		unavailableNetworkList.setTag(unavailable_NetworkList);
		registerForContextMenu(unavailableNetworkList);
		
		// The adapters hold the same list objects that getWiFiList clears and refills, so those
		// lists are only ever changed in place and never reassigned. getWiFiList can run only
		// after these adapters exist, which is why the call comes at the end of this method.
		availableAdapter = new WifiFragmentAdapter(layoutInflater, availableNetworks, getActivity(), this);
		availableNetworkList.setAdapter(availableAdapter);
		unavailableAdapter = new WifiFragmentAdapter(layoutInflater, unavailableNetworks, getActivity(), this);
		unavailableNetworkList.setAdapter(unavailableAdapter);
		
		// Swipe refresh is enabled only when row 0 is the first visible row and its top edge sits
		// at 0, so a downward drag in mid-list scrolls instead of refreshing. For example, with
		// row 3 at the top, enable stays false, and an empty list also leaves it false.
		availableNetworkList.setOnScrollListener(new AbsListView.OnScrollListener(){              
            public void onScrollStateChanged(AbsListView view, int scrollState) {        
                
            }
            public void onScroll(AbsListView view, int firstVisibleItem,        
            int visibleItemCount, int totalItemCount) 
            {        
                boolean enable = false;        
                if(availableNetworkList != null && availableNetworkList.getChildCount() > 0){        
                    // check if the first item of the list is visible        
                	
                    boolean firstItemVisible = availableNetworkList.getFirstVisiblePosition() == 0;        
                    // check if the top of the first item is visible        
                    boolean topOfFirstItemVisible = availableNetworkList.getChildAt(0).getTop() == 0;        
                    // enabling or disabling the refresh layout        
                    enable = firstItemVisible && topOfFirstItemVisible;        
                }        
                swipeRefreshLayout.setEnabled(enable);        
            }     
        });     

		// Same rule for the 5 GHz list. Both listeners drive one shared SwipeRefreshLayout, so
		// whichever list fired last sets its state.
		unavailableNetworkList.setOnScrollListener(new AbsListView.OnScrollListener(){              
            public void onScrollStateChanged(AbsListView view, int scrollState) {        
                
            }
            public void onScroll(AbsListView view, int firstVisibleItem,        
            int visibleItemCount, int totalItemCount) 
            {        
                boolean enable = false;        
                if(unavailableNetworkList != null && unavailableNetworkList.getChildCount() > 0){        
                    // check if the first item of the list is visible        
                	
                    boolean firstItemVisible = unavailableNetworkList.getFirstVisiblePosition() == 0;        
                    // check if the top of the first item is visible        
                    boolean topOfFirstItemVisible = unavailableNetworkList.getChildAt(0).getTop() == 0;        
                    // enabling or disabling the refresh layout        
                    enable = firstItemVisible && topOfFirstItemVisible;        
                }        
                swipeRefreshLayout.setEnabled(enable);        
            }     
        });			
		getWiFiList();
		
		// Registered here as well as in onHiddenChanged, so the fragment receives back presses on
		// its first display too.
		setBackListener(this);
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.e(TAG, "onStart");

		// The tab is hidden here only when the fragment is already shown; later showings are
		// handled in onHiddenChanged.
		if (isVisible())
		{
			hideTab();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("SelectWifiPage");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("SelectWifiPage");
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.frag_select_wifi_return:
			{
				onBack();
				break;
			}


			default:
				break;
		}
	}

	/**
	 * onBack and onItemClick both reach MainActivity through this method, passing the chosen
	 * network and a flag for whether it came from a list tap.
	 */
	private void showDeviceConfigFragment(String SSID, String BSSID, String wifiCapabilities, boolean isSelectWifi)
	{
		MainActivity ma = (MainActivity) getActivity();
		ma.showDeviceCfgFragmentWithParameters(SSID, BSSID, wifiCapabilities, isSelectWifi);
	}

	@Override
	public void onBack()
	{
		Log.e(TAG, "onBack: ");
		// Sends empty SSID, BSSID and capabilities with false, whereas a row tap sends real values
		// with true.
		showDeviceConfigFragment("", "", "", false);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Back presses are routed here only while the fragment is shown; hiding it unregisters the
		// fragment so another one can claim them.
		if (!hidden)
		{
			hideTab();
			setBackListener(this);
		} else
		{
			setBackListener(null);
		}
	}

	private void setBackListener(OnBackPressedListener listener)
	{
		if (getActivity() != null)
		{
			((MainActivity) getActivity()).setOnBackPressedListener(listener);
		}
	}

	private void hideTab()
	{
		if (getActivity() != null)
		{
			MainActivity ma = (MainActivity) getActivity();
			ma.hideTab();
		}
	}

	@SuppressLint("WifiManagerLeak")
	public void getWiFiList() {
		// Both lists are emptied and their adapters notified first, so when Wi‑Fi is off the lists
		// end up empty rather than showing stale rows.
		availableNetworks.clear();  // 清空
		unavailableNetworks.clear();
		availableAdapter.notifyDataSetChanged();
		unavailableAdapter.notifyDataSetChanged();
		wifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		// 如果WiFi没开启
		if (!wifiManager.isWifiEnabled()) {
			// When Wi‑Fi is off no scan is requested and nothing is added.
			Toast.makeText(getActivity().getApplicationContext(),
					"wifi is disabled.please making it enabled", Toast.LENGTH_SHORT).show();
		} else {
			wifiManager.startScan();//开始扫描
			// 获得扫描结果
			List<ScanResult> results = wifiManager.getScanResults();
			Toast.makeText(getActivity(),
					getString(R.string.finish_to_update_wifi_lists), Toast.LENGTH_SHORT).show();
			try {
				for (int i = 0; i < results.size(); i++) {
					Log.e(TAG,"扫描信息：  "+results.get(i).toString());
					String wifiSSID = results.get(i).SSID;
					String wifiCapabilities = results.get(i).capabilities;
					Integer wifiFrequency = results.get(i).frequency;
					Integer wifiLevel = results.get(i).level;
					String wifiBSSID = results.get(i).BSSID;
					// Networks with a null or empty SSID are skipped, so they never appear in
					// either list.
					if(wifiSSID == null || wifiSSID.equals(""))
					{
						continue;
					}
						// Rows are split by frequency in MHz: above 4000 goes to the 5 GHz list,
						// anything else to the 2.4 GHz list. For example, 5180 lands in
						// unavailableNetworks and 2437 in availableNetworks.
						if (wifiFrequency > 4000) {
							Object[] wifiData = {wifiSSID, wifiCapabilities,
									wifiFrequency, wifiLevel, wifiBSSID};
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put(ITEM_KEY, wifiData);
							unavailableNetworks.add(item);
							unavailableAdapter.notifyDataSetChanged();
						} else {// 可以使用
							Object[] wifiData = {wifiSSID, wifiCapabilities,
									wifiFrequency, wifiLevel, wifiBSSID};
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put(ITEM_KEY, wifiData);
							availableNetworks.add(item);
							availableAdapter.notifyDataSetChanged();
						}
				}
			} catch (Exception e) {
			}
		}
	}

	//list item的点击效果
	public void onItemClick(AdapterView<?> parent, View view, int position,

							long id) {
		// The plug needs 2.4 GHz: a tap in the 5 GHz list only says so.
		if (unavailable_NetworkList.equals(parent.getTag())) {
			UIHelper.promptError(getActivity(), getString(R.string.ERR_NEED_24G_WIFI));
			return;
		}
		// Indexes follow the row layout: 0 is the SSID, 4 the BSSID and 1 the capabilities. The
		// true flag marks the network as picked from this list.
		Object[] wifiData = (Object[]) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get(ITEM_KEY);
		showDeviceConfigFragment((String) wifiData[0], (String) wifiData[4], (String) wifiData[1], true);
	}

}
