/*
 * Shows a device's name, type, id and firmware versions, and runs firmware upgrades, reading the
 * Device that MainActivity's Main holds for mDeviceId. An upgrade takes two server requests
 * chained through dialogs. The upgrade button first asks for the current and latest versions; the
 * dialog listing them starts the upgrade on OK; and the success dialog's OK writes the firmware
 * version from the reply into the Device and redraws. Replies are routed by request tag in
 * onRequestCompleted. While visible the fragment handles the back key, which returns to the device
 * screen.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoFragment extends ServerRequest.ServerRequestFragment
		implements View.OnClickListener,ServerRequest.IServerRequestListener,OnBackPressedListener{
	private static final String TAG = "DeviceInfoFragment";
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	/**
	 * Paths for the upgrade request and for the version query that comes before it.
	 */
	private static final String PATH_UPGRADE_REQUEST = "/upgradeFirm";
	private static final String PATH_LOAD_FIRM_VCODE = "/loadFirmVCode";

	/**
	 * Id of the shown device; refreshUI and updateDeviceBaseInfo call equals on it, so it must be
	 * set before they run.
	 */
	private String mDeviceId;
	private OnFragmentInteractionListener mListener;

	private TextView mDeviceNameView;
	private TextView mDeviceTypeView;
	private TextView mDeviceIdView;
	private TextView mFirmWareVersionView;
	private TextView mLatestFirmWareVersionView;
	private TextView mUpdateFirmTip;
	private TextView mUpgradeBtn;
	private ImageButton mReturnBtn;
	private TextView mDeviceVersion;
	private View mProgressForm;

	public DeviceInfoFragment() {
		// Required empty public constructor
	}


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param deviceId Parameter 1.
	 * @return A new instance of fragment DeviceInfoFragment.
	 */
	public static DeviceInfoFragment newInstance(String deviceId) {
		DeviceInfoFragment fragment = new DeviceInfoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, deviceId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mDeviceId = getArguments().getString(ARG_PARAM1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v  = inflater.inflate(R.layout.fragment_device_info, container, false);
		mReturnBtn = (ImageButton) v.findViewById(R.id.frag_device_info_btn_return);
		mReturnBtn.setOnClickListener(this);

		mDeviceNameView = (TextView)v.findViewById(R.id.frag_device_info_text_title);
		mDeviceTypeView = (TextView)v.findViewById(R.id.frag_device_info_text_device_type);
		mDeviceIdView = (TextView)v.findViewById(R.id.frag_device_info_text_device_id);
		mFirmWareVersionView = (TextView)v.findViewById(R.id.frag_device_info_text_current_firmware_version);
		mLatestFirmWareVersionView = (TextView)v.findViewById(R.id.frag_device_info_text_latest_firmware_version);
		// The upgrade control is a Button, which extends TextView, so the TextView-typed field can
		// hold it.
		mUpdateFirmTip = (TextView)v.findViewById(R.id.frag_device_info_text_please_update_firm); mUpgradeBtn = (Button)v.findViewById(R.id.frag_device_info_btn_upgrade);
		mUpgradeBtn.setOnClickListener(this);

		mDeviceVersion = (TextView)v.findViewById(R.id.frag_device_version_code);

		mProgressForm = v.findViewById(R.id.common_progress_form);

		// Takes over the back key and draws the current device data as soon as the view exists.
		setBackListener(this);
		refreshUI();
		return v;
	}

	/**
	 * Draws the device from Main, and returns without changes on an empty id, a detached fragment,
	 * no Main or an unknown device. Nothing is drawn unless both firmware version strings exist,
	 * and the name, type, id and version labels are set only when both version codes are nonzero.
	 */
	private void refreshUI()  {
		if(mDeviceId.equals("")  || getActivity() == null)
			return;

		MainActivity ma = (MainActivity)getActivity();
		Main m = ma.getMain();
		if(m  != null) {
			Device dd = m.getDevice(mDeviceId);
			if(dd == null) {
				return;
			}

			Log.e(TAG, "refreshUI: getLatestFirmVersion : " + dd.getLatestFirmVersion());
			if(dd.getLatestFirmVersion() != null) {
				if(dd.getFirmVersion() != null) {
					int  latestVersionCode = dd.getLatestFirmVersionCode();
					int currentVersionCode = dd.getFirmVersionCode();
					if(latestVersionCode != 0 && currentVersionCode != 0) {
						Log.e(TAG, "refreshUI: latestVersionCode : " + latestVersionCode);
						Log.e(TAG, "refreshUI: currentVersionCode : " + currentVersionCode);
						// The update tip is shown when the latest code is greater, for example
						// latest 12 against current 10; equal or lower codes hide it.
						if (latestVersionCode > currentVersionCode) {
							mUpdateFirmTip.setVisibility(View.VISIBLE);
						} else {
							mUpdateFirmTip.setVisibility(View.GONE);
						}

						mDeviceNameView.setText(dd.getDeviceName());
						mDeviceTypeView.setText(dd.getType());
						mDeviceIdView.setText(getDeviceIdString( dd.getId()));
						if(dd.getLatestFirmVersion() != null
								|| dd.getFirmVersion() != null) {
							mFirmWareVersionView.setText(dd.getFirmVersion());
							mLatestFirmWareVersionView.setText(dd.getLatestFirmVersion());
						}
					}

					// The device version is shown whenever both firmware version strings exist,
					// even if the version codes are zero.
					if(mDeviceVersion != null && dd.getDeviceVersion() != null) {
						mDeviceVersion.setText(String.valueOf(dd.getDeviceVersion()));
					}
				}
			}

		}
	}

	/**
	 * Splits the id over two lines after its 14th character, so a 20-character id becomes 14
	 * characters, a line break and 6 characters. Ids shorter than 14 characters make substring
	 * throw.
	 */
	private String getDeviceIdString(String deviceId) {
		String temp1 = deviceId.substring(0,14);
		String temp2 = deviceId.substring(14,deviceId.length());
		return temp1 + "\n" + temp2;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "onStart");
		// The tab bar is hidden here only if the fragment is already visible; onHiddenChanged
		// covers it being shown later.
		if(isVisible()) {
			hideTab();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DeviceInfoPage");
		Log.e(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
		MobclickAgent.onPageEnd("DeviceInfoPage");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again does not redraw it; updateDeviceInfo redraws when the id
		// changes.
		if(!hidden) {
			hideTab();
			setBackListener(this);
		} else {
			setBackListener(null);
		}
	}

	private void hideTab() {
		MainActivity ma = (MainActivity)getActivity();
		ma.hideTab();
	}

	private void setBackListener(OnBackPressedListener listener) {
		if(getActivity() != null){
			((MainActivity)getActivity()).setOnBackPressedListener(listener);
		}
	}



	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(this,uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentInteractionListener; otherwise attaching
			// fails with a ClassCastException that names the activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	/**
	 * Switches to another device and redraws at once, which uses the view fields set in
	 * onCreateView.
	 */
	public void updateDeviceInfo(String deviceId) {
		mDeviceId = deviceId;
		refreshUI();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.frag_device_info_btn_return: {
				showDeviceFragment();
				break;
			}
			case R.id.frag_device_info_btn_upgrade: {
				// This does not upgrade directly: it first queries the versions, and the upgrade
				// starts from the dialog that the reply opens.
				loadDevVersion();
				break;
			}
			default:
		}
	}

	private void showDeviceFragment() {
		MainActivity ma = (MainActivity)getActivity();
		ma.showDeviceFragment(mDeviceId);
	}

	/**
	 * Second step of an upgrade: posts the device id with the command path /upgrade, tagged
	 * upgrade. The overlay is shown first and is hidden again if the body cannot be built.
	 */
	private void doUpgrade() {
		mProgressForm.setVisibility(View.VISIBLE);
		String token = ((MainActivity)getActivity()).getToken();
		String uniqueId = ((MainActivity)getActivity()).getUniqueId();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cid",mDeviceId);
			jsonObject.put("uri", "/upgrade");
			String body = jsonObject.toString();
			ServerRequest request = newPostJSONRequest(this, token, uniqueId,PATH_UPGRADE_REQUEST, body);
			request.setTag("upgrade");
			request.execute();
		} catch (JSONException e) {
			e.printStackTrace();
			mProgressForm.setVisibility(View.GONE);
		}
	}

	private void loadDevVersion() {
		mProgressForm.setVisibility(View.VISIBLE);
		Log.e(TAG, "loadDevVersion, mDeviceId is: " + mDeviceId);
		String token = ((MainActivity)getActivity()).getToken();
		String uniqueId = ((MainActivity)getActivity()).getUniqueId();
		// The tag sends the reply to parserVCode through onRequestCompleted.
		ServerRequest request = newPostRequestWithDeviceId(this,token,uniqueId,PATH_LOAD_FIRM_VCODE,mDeviceId);
		request.setTag("loadDevVersion");
		request.execute();
	}

	/**
	 * respBody is final so the success dialog's click listener can pass it to
	 * updateDeviceBaseInfo.
	 */
	@Override
	public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, final String respBody) {
		mProgressForm.setVisibility(View.GONE);
		if (getActivity() == null)
			return;
		if(success) {
			String tag = r.tag();
			switch (tag) {
				case "upgrade": {
					AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
					db.setTitle(R.string.operation_succeed);
					db.setMessage(R.string.device_upgrade_succeed);
					db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The Device is updated only when the user presses OK; closing the
							// dialog with the back key leaves the displayed versions unchanged.
							updateDeviceBaseInfo(respBody);
						}
					});
					db.create().show();
					break;
				}
				case "loadDevVersion": {
					parserVCode(respBody);
					break;
				}
				default :
					break;
			}
		} else if(error != null && r.tag().equals("loadDevVersion")){
			// The error dialog appears only when the displayed current and latest firmware texts
			// differ; its OK leaves for the main screen.
			if(!mFirmWareVersionView.getText().equals(mLatestFirmWareVersionView.getText())){
				AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
				db.setTitle(R.string.Tips_dialog);
				db.setMessage(error.getMsg());
				db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						backToMainFragment();
					}
				});
				db.create().show();
			}
		}
	}

	/**
	 * Switches MainActivity to its main fragment, passing true as the reload flag.
	 */
	private void backToMainFragment() {
		((MainActivity) getActivity()).showMainFragmentAndReloadData(true);
	}

	/**
	 * Reads firmVersion and firmVersionCode from the upgrade reply. Both are read before either is
	 * stored, so a missing or mistyped key leaves the Device untouched and skips the redraw.
	 */
	private void updateDeviceBaseInfo(String respBody) {
		if(mDeviceId.equals("")  || getActivity() == null)
			return;

		MainActivity ma = (MainActivity)getActivity();
		Main m = ma.getMain();
		if(m  != null) {
			Device dd = m.getDevice(mDeviceId);
			if(dd == null) {
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(respBody);
				String firmVersion = jsonObject.getString("firmVersion");
				int firmVersionCode = jsonObject.getInt("firmVersionCode");
				dd.setFirmVersion(firmVersion);
				dd.setFirmVersionCode(firmVersionCode);

				refreshUI();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the current and latest version strings from the query reply and asks whether to
	 * upgrade. OK starts doUpgrade and Cancel only closes the dialog; a reply missing either key
	 * shows no dialog.
	 */
	private void parserVCode(String respBody) {
		try {
			JSONObject jsonObject = new JSONObject(respBody);
			String currentVersion = jsonObject.getString("currentVersion");
			String latestVersion = jsonObject.getString("latestVersion");
			String msg = getString(R.string.frag_device_info_current_version)
					+ currentVersion  + "\n"
					+ getString(R.string.frag_device_info_latest_version)
					+ latestVersion;

			AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
			db.setTitle(R.string.frag_device_info_update_firm);
			db.setMessage(msg);
			db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doUpgrade();
				}
			});
			db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int i) {
					dialog.dismiss();
				}
			});
			db.create().show();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	@Override
	public void onBack() {
		// The back key does the same as the return button.
		showDeviceFragment();
	}
}
