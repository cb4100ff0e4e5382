/*
 * Shows a device's current power trigger and lets the user delete it or open the editor. On each
 * onStart and each time the fragment is shown again, doGetTrigger posts the device id to
 * /loadTrigger, and onRequestCompleted hands the reply to refreshUI. A non-empty reply fills in
 * the bounds, trigger counts and action labels and relabels the confirm button as delete. An empty
 * reply means no trigger: the panel stays hidden and the button reads configure. The button's
 * label decides what a click does: configure opens the editor through MainActivity, and delete
 * asks for confirmation, then posts to /deleteTrigger. Like the editor, it hides the tab bar and
 * holds MainActivity's back listener while visible.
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
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple Fragment subclass. Activities that contain this fragment
 * must implement the {@link OnFragmentInteractionListener} interface to handle
 * interaction events. Use the {@link TriggerFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class TriggerFragment extends ServerRequest.ServerRequestFragment implements
		View.OnClickListener, OnBackPressedListener, ServerRequest.IServerRequestListener {

	private final static String TAG = "TriggerFragment";

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";

	private static final String PATH_GET_TRIGGER = "/loadTrigger";
	private static final String PATH_DEL_TRIGGER = "/deleteTrigger";

	/**
	 * Comes from the "param1" argument or setDevId; sent as "cid" and passed to MainActivity when
	 * switching screens.
	 */
	private String mDeviceId;

	/**
	 * Its label doubles as state: onClick compares it with the configure string to decide between
	 * opening the editor and deleting.
	 */
	private Button mConfigBtn;
	private TextView mEditMax;
	private TextView mEditMin;
	/**
	 * Labels for the three actions; refreshUI shows or hides each one according to the stored
	 * flags rather than changing its text.
	 */
	private TextView mIsClosePlug;
	private TextView mIsSendMail;
	private TextView mIsPushNotify;
	/**
	 * Display-only switches that refreshUI sets to the stored aboveAction and belowAction and then
	 * makes unclickable.
	 */
	private Switch mIsMaxSwitch;
	private Switch mIsMinSwitch;
	private TextView mTriggerEditTV;

	private View mTriggerConfigView;

	private View mProgressForm;

	/**
	 * Show aboveTriggerCount and belowTriggerCount as text, exactly as the server returns them.
	 */
	private TextView mTriggerMaxCounterNumber;
	private TextView mTriggerMinCounterNumber;

	/**
	 * Rows for each bound, hidden when that bound's action is off.
	 */
	private LinearLayout mMaxLayout;
	private LinearLayout mMinLayout;

	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * 
	 * @return A new instance of fragment TriggerFragment.
	 */
	public static TriggerFragment newInstance(String param1) {
		TriggerFragment fragment = new TriggerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	public void setDevId(String devId) {
		this.mDeviceId = devId;
	}

	public TriggerFragment() {
		// Required empty public constructor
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
		View v = inflater.inflate(R.layout.fragment_trigger, container, false);
		v.findViewById(R.id.frag_trigger_btn_return).setOnClickListener(this);
		mConfigBtn = (Button) v.findViewById(R.id.frag_trigger_btn_confirm);
		mConfigBtn.setOnClickListener(this);

		mIsClosePlug = (TextView) v.findViewById(R.id.is_close_plug);
		mIsSendMail = (TextView) v.findViewById(R.id.is_send_mail);
		mIsPushNotify = (TextView) v.findViewById(R.id.is_push_notify);

		mIsMaxSwitch = (Switch) v.findViewById(R.id.frag_trigger_switch_max);
		mIsMinSwitch = (Switch) v.findViewById(R.id.frag_trigger_switch_min);
		mEditMax = (TextView) v.findViewById(R.id.frag_trigger_edit_max);
		mEditMin = (TextView) v.findViewById(R.id.frag_trigger_edit_min);
		mTriggerEditTV = (TextView) v.findViewById(R.id.frag_trigger_add);

		mTriggerConfigView = v.findViewById(R.id.trigger_config_view);
		// Kept hidden until a trigger has been loaded and parsed.
		mTriggerConfigView.setVisibility(View.INVISIBLE);

		TextView mTriggerMaxCounter = (TextView) v
				.findViewById(R.id.text_frag_trigger_counter_max);
		TextView mTriggerMinCounter = (TextView) v
				.findViewById(R.id.text_frag_trigger_counter_min);

		mTriggerMaxCounter.setVisibility(View.VISIBLE);
		mTriggerMinCounter.setVisibility(View.VISIBLE);

		mTriggerMaxCounterNumber = (TextView) v
				.findViewById(R.id.frag_trigger_counter_max);
		mTriggerMinCounterNumber = (TextView) v
				.findViewById(R.id.frag_trigger_counter_min);

		mMaxLayout = (LinearLayout) v.findViewById(R.id.layout_max_power);
		mMinLayout = (LinearLayout) v.findViewById(R.id.layout_min_power);

		mTriggerEditTV.setOnClickListener(this);

		setBackListener(this);

		mProgressForm = v.findViewById(R.id.common_progress_form);
		// Making the overlay clickable lets it take touches, so the views beneath cannot be used
		// while a request runs.
		mProgressForm.setClickable(true);
		mProgressForm.setFocusable(true);
		hideTab();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "onStart");
		if (isVisible())
			hideTab();
		// Reloads each time the fragment starts, so the summary reflects edits made in the editor.
		doGetTrigger();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TriggerPage"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TriggerPage");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			hideTab();
			setBackListener(this);
			// Shown again after the editor or device screen: hand back presses to this fragment
			// and reload.
			doGetTrigger();
		} else {
			setBackListener(null);
		}

	}

	private void setBackListener(OnBackPressedListener listener) {
		if (getActivity() == null)
			return;
		((MainActivity) getActivity()).setOnBackPressedListener(listener);
	}

	@Override
	public void onBack() {
		// Back leaves for the device screen of the same device.
		showDeviceFragment();
	}

	private void hideTab() {
		MainActivity ma = (MainActivity) getActivity();
		ma.hideTab();
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(this, uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.frag_trigger_btn_return:
			showDeviceFragment();
			break;

		case R.id.frag_trigger_add:
			showTriggerEditFragment();
			break;
		// Labelled configure (no trigger), this button opens the editor like the add link.
		// Labelled delete, it deletes the trigger, but only after the user confirms with OK.
		case R.id.frag_trigger_btn_confirm:
			if (mConfigBtn.getText().toString().equals(getString(R.string.frag_trigger_button_configure))) {
				showTriggerEditFragment();
				break;
			}

			AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
			db.setTitle(R.string.tip);
			db.setMessage(R.string.frag_trigger_is_delete_trigger);
			db.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The delete request starts before the dialog closes; its reply is
							// handled under the "delTrigger" tag.
							doDelTrigger();
							dialog.dismiss();
						}
					});
			db.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			db.create().show();

			break;

		default:
			break;
		}

	}

	private void showTriggerEditFragment() {
		MainActivity ma = (MainActivity) getActivity();
		ma.showTriggerEditFragment(mDeviceId);
	}

	private void showDeviceFragment() {
		MainActivity ma = (MainActivity) getActivity();
		ma.showDeviceFragment(mDeviceId);
	}

	/**
	 * Posts only the device id; the progress overlay stays up until onRequestCompleted hides it.
	 */
	private void doDelTrigger() {
		mProgressForm.setVisibility(View.VISIBLE);
		String token = ((MainActivity) getActivity()).getToken();
		String uniqueId = ((MainActivity) getActivity()).getUniqueId();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cid", mDeviceId);
			String body = jsonObject.toString();
			ServerRequest serverRequest = newPostJSONRequest(this, token,
					uniqueId, PATH_DEL_TRIGGER, body);

			serverRequest.setTag("delTrigger");
			serverRequest.execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void doGetTrigger() {

		// Only the progress overlay is null-checked; the panel below must already exist, so this
		// needs onCreateView to have run.
		if (mProgressForm != null) {
			Log.e(TAG, "doGetTrigger: mProgress ! = null");
			mProgressForm.setVisibility(View.VISIBLE);
		} else {
			Log.e(TAG, "doGetTrigger: mProgress  == null");
		}
		// Hides the panel while loading so values from an earlier load are not shown.
		mTriggerConfigView.setVisibility(View.INVISIBLE);

		String token = ((MainActivity) getActivity()).getToken();
		String uniqueId = ((MainActivity) getActivity()).getUniqueId();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cid", mDeviceId);
			String body = jsonObject.toString();
			ServerRequest serverRequest = newPostJSONRequest(this, token,
					uniqueId, PATH_GET_TRIGGER, body);

			serverRequest.setTag("getTrigger");
			serverRequest.execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestCompleted(ServerRequest r, boolean success,
			ServerError error, String respBody) {
		// The overlay is hidden on every reply, even after the fragment has detached.
		if (mProgressForm != null) {
			mProgressForm.setVisibility(View.GONE);
		}
		if (getActivity() == null)
			return;
		String tag = r.tag();
		if (success) {
			// Only the two known tags count as handled; for either, an empty body puts the screen
			// into its no-trigger state.
			boolean handled = true;
			switch (tag) {
			case "getTrigger":
				refreshUI(respBody);
				break;
			case "delTrigger":
				break;
			default:
				handled = false;
				break;
			}
			if (handled) {
				Log.e(TAG, "onRequestCompleted body is : " + respBody);
				// For example, "" from /loadTrigger means no trigger exists, and "" from
				// /deleteTrigger means the trigger is gone; both leave the button reading
				// configure. A non-empty delete reply leaves the screen as it was.
				if (respBody.isEmpty()) {
					mConfigBtn
							.setText(R.string.frag_trigger_button_configure);
					mTriggerConfigView.setVisibility(View.INVISIBLE);
				}
			}
		}
		// The server error is reported whether or not the request counted as a success.
		if (error != null) {
			UIHelper.newPromptError(getActivity(), error);
		}
	}

	/**
	 * Registers the back listener again, then either shows the add link for an empty reply or
	 * parses the trigger JSON into the views.
	 */
	private void refreshUI(String resp) {
		setBackListener(this);
		
		Log.e(TAG, "refreshUI : " + resp);
		
		if (resp.isEmpty()) {
			mTriggerConfigView.setVisibility(View.INVISIBLE);
			mTriggerEditTV.setVisibility(View.VISIBLE);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(resp);
				// Each getDouble, getString or getBoolean throws JSONException if its key is
				// missing or has the wrong type; the catch then leaves the panel hidden and the
				// button label unchanged.
				double above = jsonObject.getDouble("above");
				double below = jsonObject.getDouble("below");
				String max = jsonObject.getString("aboveTriggerCount");
				String min = jsonObject.getString("belowTriggerCount");

				boolean isClosePlug = jsonObject.getBoolean("isClosePlug");
				boolean isSendMail = jsonObject.getBoolean("isSendMail");
				boolean isPushNotify = jsonObject.getBoolean("isPushNotify");

				boolean isAboveAction = jsonObject.getBoolean("aboveAction");
				boolean isBelowAction = jsonObject.getBoolean("belowAction");

				mTriggerMaxCounterNumber.setText(max);
				mTriggerMinCounterNumber.setText(min);

				// The bounds are shown from their double form, so a stored 500 appears as
				// "500.0W".
				mEditMax.setText(String.valueOf(above) + "W");
				mEditMin.setText(String.valueOf(below) + "W");

				if (isClosePlug) {
					mIsClosePlug.setVisibility(View.VISIBLE);
				} else {
					mIsClosePlug.setVisibility(View.GONE);
				}

				if (isSendMail) {
					mIsSendMail.setVisibility(View.VISIBLE);
				} else {
					mIsSendMail.setVisibility(View.GONE);
				}

				if (isPushNotify) {
					mIsPushNotify.setVisibility(View.VISIBLE);
				} else {
					mIsPushNotify.setVisibility(View.GONE);
				}

				if (isAboveAction) {
					mMaxLayout.setVisibility(View.VISIBLE);
				} else {
					mMaxLayout.setVisibility(View.GONE);
				}

				if (isBelowAction) {
					mMinLayout.setVisibility(View.VISIBLE);
				} else {
					mMinLayout.setVisibility(View.GONE);
				}

				mIsPushNotify.setClickable(false);
				mIsMaxSwitch.setChecked(isAboveAction);
				mIsMaxSwitch.setClickable(false);
				mIsMinSwitch.setChecked(isBelowAction);
				mIsMinSwitch.setClickable(false);

				// The panel and the delete label are set only after every field has parsed.
				mTriggerConfigView.setVisibility(View.VISIBLE);
				mConfigBtn.setText(getActivity().getString(
						R.string.frag_trigger_button_delete));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
