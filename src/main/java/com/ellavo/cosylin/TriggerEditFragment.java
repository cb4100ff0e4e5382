/*
 * Lets the user define a power trigger for one device: an upper and a lower watt bound, each
 * turned on by its own switch, plus up to three actions (turn the plug off, send mail, push a
 * notification). A confirm click checks the form in onClick, then doEditTrigger posts a JSON body
 * to /setTrigger through a request tagged "setTrigger". onRequestCompleted hides the progress view
 * and, on success, shows a dialog whose OK button returns to the trigger screen through
 * MainActivity. The device id comes from the "param1" argument or from setDevId and is sent as
 * "cid". While visible, the fragment hides the activity's tab bar and registers as MainActivity's
 * back listener, and initView resets the form each time it is shown again.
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
import android.widget.EditText;
import android.widget.Switch;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerEditFragment extends ServerRequest.ServerRequestFragment implements
		View.OnClickListener, OnBackPressedListener, ServerRequest.IServerRequestListener {

	private final static String TAG = "TriggerEditFragment";

	/**
	 * Bundle key under which newInstance stores the device id; onCreate reads it back, so the id
	 * survives when the system recreates the fragment.
	 */
	private static final String ARG_PARAM1 = "param1";

	/**
	 * Sent to the server as "cid" and handed back to MainActivity when returning to the trigger
	 * screen.
	 */
	private String mDeviceId;
	
	private Switch mIsClosePlug ;
	private Switch mIsSendMail ;
	private Switch mIsPushNotify ;
	
	private Switch mIsMaxSwitch ;
	private Switch mIsMinSwitch ;
	
	private EditText mEditMax ;
	private EditText mEditMin ;
	
	private View mTriggerConfigView;
	
	private View mProgress;

	private OnFragmentInteractionListener mListener;
	
	private static final String PATH_SETTING_TRIGGER = "/setTrigger";

	public static TriggerEditFragment newInstance(String param1) {
		TriggerEditFragment fragment = new TriggerEditFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * If the fragment also has arguments, onCreate overwrites this value with the argument, so a
	 * call made before onCreate does not stick.
	 */
	public void setDevId(String devId) {
		this.mDeviceId = devId;
	}

	public TriggerEditFragment() {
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
		View v = inflater.inflate(R.layout.fragment_trigger_edit, container,
				false);

		v.findViewById(R.id.frag_trigger_edit_btn_return).setOnClickListener(
				this);
		Button mConfigBtn = (Button) v
				.findViewById(R.id.frag_trigger_edit_btn_confirm);
		mConfigBtn.setOnClickListener(this);

		mIsClosePlug = (Switch) v
				.findViewById(R.id.frag_trigger_edit_is_close_plug);
		mIsSendMail = (Switch) v.findViewById(R.id.frag_trigger_edit_is_send_mail);
		mIsPushNotify = (Switch) v
				.findViewById(R.id.frag_trigger_edit_is_push_notify);
		
		mIsMaxSwitch = (Switch) v.findViewById(R.id.frag_trigger_edit_switch_max);
		// The upper bound starts switched on and the lower one off, the same defaults initView
		// restores, so the upper field must be filled before a first confirm passes the checks.
		mIsMaxSwitch.setChecked(true);
		mIsMinSwitch = (Switch) v.findViewById(R.id.frag_trigger_edit_switch_min);

		mEditMax = (EditText) v.findViewById(R.id.frag_trigger_edit_max);
		mEditMin = (EditText) v.findViewById(R.id.frag_trigger_edit_min);

		mTriggerConfigView = v.findViewById(R.id.frag_trigger_edit_view);

		// Makes onBack receive the activity's back presses while this screen is showing.
		setBackListener(this);

		mProgress = v.findViewById(R.id.common_progress_form);
		
		// hideTab casts the host to MainActivity, so this fragment only works inside that
		// activity.
		hideTab();

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "onStart");
		if (isVisible())
			hideTab();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing, paired with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("TriggerEditPage"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TriggerEditPage");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When shown again, the form is cleared and back presses are routed here; when hidden, the
		// listener is cleared so the activity no longer sends back presses to this fragment.
		if (!hidden) {
			hideTab();
			initView();
			setBackListener(this);
		} else
			setBackListener(null);
	}
	
	/**
	 * Restores the defaults: empty bounds, upper switch on, everything else off. The null checks
	 * let it run before onCreateView has bound the views.
	 */
	private void initView() {
		if( mEditMax!=null) {
			mEditMax.setText("");
		}
		
		if( mEditMin!=null ) {
			mEditMin.setText("");
		}
		
		if( mIsMaxSwitch!=null ) {
			mIsMaxSwitch.setChecked(true);
		}
		
		if( mIsMinSwitch!=null ) {
			mIsMinSwitch.setChecked(false);
		}
		
		if( mIsClosePlug!=null ) {
			mIsClosePlug.setChecked(false);
		}
		
		if( mIsPushNotify!=null ) {
			mIsPushNotify.setChecked(false);
		}
		
		if( mIsSendMail!=null ) {
			mIsSendMail.setChecked(false);
		}
	}

	/**
	 * Does nothing while detached, since there is no activity to register with.
	 */
	private void setBackListener(OnBackPressedListener listener) {
		if (getActivity() == null)
			return;
		((MainActivity) getActivity()).setOnBackPressedListener(listener);
	}

	@Override
	public void onBack() {
		showTriggerFragment();
	}
	
	private void hideTab(){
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
		// The host must implement OnFragmentInteractionListener; otherwise the cast failure is
		// rethrown with a message naming the activity.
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
		case R.id.frag_trigger_edit_btn_return:
			// Closes the keyboard first, since one of the bound fields may still have focus.
			UIHelper.hideSoftKeyboard(getActivity());
			showTriggerFragment();
			break;

		case R.id.frag_trigger_edit_btn_confirm:
			String maxPower = mEditMax.getText().toString();
			String minPower = mEditMin.getText().toString();
			Boolean isMax = mIsMaxSwitch.isChecked();
			Boolean isMin = mIsMinSwitch.isChecked();
			Boolean isClosePlug = mIsClosePlug.isChecked();
			Boolean isSendMail = mIsSendMail.isChecked();
			Boolean isPushNotify = mIsPushNotify.isChecked();

			// A bound's switch and field must agree: switch on with an empty field, or text such
			// as "500" with the switch off, is rejected and nothing is sent.
			if ((maxPower.equals("") && isMax)||(!maxPower.equals("") && !isMax)) {
				UIHelper.promptError(this.getActivity(), this.getString(R.string.frag_trigger_input_error_max_power_no_effect));
				break;
			}
			
			if ((minPower.equals("") && isMin)||(!minPower.equals("") && !isMin)) {
				UIHelper.promptError(this.getActivity(), this.getString(R.string.frag_trigger_input_error_min_power_no_effect));
				break;
			}
			
			// At least one action must be chosen.
			if(!isClosePlug && !isSendMail && !isPushNotify) {
				UIHelper.promptError(this.getActivity(), this.getString(R.string.frag_trigger_input_error_please_open_one_notify));
				break;
			}

			// At least one bound must be enabled and filled in.
			if ((minPower.equals("") && maxPower.equals("")) ||(!isMax && !isMin)) {
				UIHelper.promptError(this.getActivity(), this.getString(R.string.frag_trigger_edit_attribute_error));
				break;
			}

			// A disabled bound is sent as 0.
			if (maxPower.equals("")) {
				maxPower = "0";
			}

			if (minPower.equals("")) {
				minPower = "0";
			}

			int max;
			int min;
			// A bound that is not a whole number of watts in int range is an input error.
			try {
				max = Integer.parseInt(maxPower);
				min = Integer.parseInt(minPower);
			} catch (NumberFormatException e) {
				UIHelper.promptError(this.getActivity(), this.getString(R.string.frag_trigger_edit_attribute_error));
				break;
			}

			// When both bounds are non-zero, the upper must exceed the lower; max 100 with min 200
			// is rejected. A bound of 0 skips this check.
			if ((max != 0 && min != 0 && max <= min)) {
				UIHelper.promptError(this.getActivity(), this.getString(R.string.frag_trigger_edit_attribute_error));
				break;
			}

			// The strings already parsed as ints are sent as floats, so "500" goes out as 500.0.
			doEditTrigger(Float.parseFloat(maxPower),
					Float.parseFloat(minPower), isClosePlug, isSendMail,
					isPushNotify, isMax, isMin);
			break;

		default:
			break;
		}

	}

	private void showTriggerFragment() {
		MainActivity ma = (MainActivity) getActivity();
		ma.showTriggerFragment(mDeviceId);
	}

	/**
	 * Shows the progress view, reads the session token and unique id from MainActivity, and posts
	 * the trigger; the two switch states travel as aboveAction and belowAction. The reply arrives
	 * in onRequestCompleted.
	 */
	private void doEditTrigger(float maxPower, float minPower,
			boolean isClosePlug, boolean isSendMail, boolean isPushNotify,
			boolean isMax, boolean isMin) {
		
		this.mProgress.setVisibility(View.VISIBLE);
		
		String token = ((MainActivity) getActivity()).getToken();
		String uniqueId = ((MainActivity) getActivity()).getUniqueId();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cid", mDeviceId);
			jsonObject.put("above", maxPower);
			jsonObject.put("below", minPower);
			jsonObject.put("isClosePlug", isClosePlug);
			jsonObject.put("isSendMail", isSendMail);
			jsonObject.put("isPushNotify", isPushNotify);
			jsonObject.put("aboveAction", isMax);
			jsonObject.put("belowAction", isMin);
			String body = jsonObject.toString();

			ServerRequest serverRequest = newPostJSONRequest(this, token,
					uniqueId, PATH_SETTING_TRIGGER, body);
			// The tag is how onRequestCompleted tells this reply apart.
			serverRequest.setTag("setTrigger");
			serverRequest.execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestCompleted(ServerRequest r, boolean success,
			ServerError error, String respBody) {
		// The progress view is hidden before the detach check; the dialog below needs an attached
		// activity.
		mProgress.setVisibility(View.GONE);
		if (getActivity() == null)
			return;
		String tag = r.tag();
		// A failed request only hides the progress view here; no message is shown.
		if (success) {
			switch (tag) {
			case "setTrigger":
				final AlertDialog.Builder db = new AlertDialog.Builder(getActivity());  
				db.setTitle(R.string.frag_trigger_success);
				db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
			            // Returning to the summary screen reloads the trigger there, so the new
			            // values show up.
			            showTriggerFragment();
					}
				});
				db.create().show();  
				break;
				
			}
		}
	}
}
