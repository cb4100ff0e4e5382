/*
 * Lets the user view and change a device's bind close timer, shown as separate minute and second
 * fields. The stored duration in seconds is read from the Device that MainActivity's Main holds
 * for mDeviceId, and split into minutes and seconds whenever the view is built or the fragment is
 * shown again. Saving joins the fields back into seconds, rejects 100 minutes or more, and posts
 * the value to the server. The reply, matched by its request tag, is handed to the Device and may
 * bring up a success dialog. While visible the fragment handles the back key, and both back paths
 * return to the device screen.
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

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link ServerRequest.ServerRequestFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DeviceCountDownFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceCountDownFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, ServerRequest.IServerRequestListener,OnBackPressedListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Path passed to newPostJSONRequest when the timer is saved.
     */
    private static final String PATH_BIND_CLOSE_TIME = "/bindCloseTime";
    private static final String TAG = "DeviceCountDownFragment";

    /**
     * Id of the device being edited, set from the newInstance argument or updateDeviceInfo; while
     * it is null, initView shows nothing and saving sends no request.
     */
    private String mDeviceId;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so onButtonPressed does
     * nothing while detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Hold the minute and second counts as plain text; saveData2Server parses them and writes
     * normalized values back.
     */
    private TextView mSettingMinutes;
    private TextView mSettingSecond;
    private ImageButton mReturnBtn;
    private Button mSaveBtn;
    /**
     * Progress overlay shown while a save request is pending, and hidden when the reply arrives or
     * the JSON body cannot be built.
     */
    private View mProgressForm;

    public DeviceCountDownFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment DeviceCountDownFragment.
     */
    public static DeviceCountDownFragment newInstance(String param1) {
        // The device id goes into the arguments bundle so it survives the system recreating the
        // fragment; onCreate reads it back.
        DeviceCountDownFragment fragment = new DeviceCountDownFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_device_count_down, container, false);
        mSettingMinutes = (TextView) v.findViewById(R.id.frag_device_bind_timer_setting_minutes);
        mSettingSecond = (TextView) v.findViewById(R.id.frag_device_bind_timer_setting_second);

        mReturnBtn = (ImageButton) v.findViewById(R.id.frag_device_bind_timer_return);
        mReturnBtn.setOnClickListener(this);

        mSaveBtn = (Button)v.findViewById(R.id.frag_device_bind_timer_save_data);
        mSaveBtn.setOnClickListener(this);

        mProgressForm = v.findViewById(R.id.common_progress_form);


        // Registers this fragment with MainActivity so the back key calls onBack while this view
        // is up.
        setBackListener(this);

        initView();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // The tab bar is hidden here only if the fragment is already visible; when it is shown
        // later, onHiddenChanged hides it instead.
        if(isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("DeviceCountDownPage");
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DeviceCountDownPage");
    }

    /**
     * Fills the two fields from the device's stored duration, leaving them unchanged if the
     * activity, Main, the id or the device is missing. For example, 125 seconds shows as 2 minutes
     * and 5 seconds.
     */
    private void initView() {
        MainActivity ma = (MainActivity)getActivity();
        if(ma != null) {
            Main main = ma.getMain();
            if(main != null && mDeviceId != null) {
                Device dd = main.getDevice(mDeviceId);
                if(dd != null) {
                    int totalSeconds = dd.getBindTimerDuration();
                    if(totalSeconds == 0) {
                        mSettingMinutes.setText("0");
                        mSettingSecond.setText("0");
                    } else {
                        String min = String.valueOf(totalSeconds /60);
                        String sec = String.valueOf(totalSeconds % 60);

                        mSettingMinutes.setText(min);
                        mSettingSecond.setText(sec);
                    }
                }
            }
        }

    }


     /**
      * Only stores the new id; the fields are refreshed the next time the fragment is shown
      * through onHiddenChanged, or when the view is created.
      */
     public void updateDeviceInfo(String deviceId) {
        this.mDeviceId = deviceId;
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again it takes back the back key and rereads the
        // duration, so the fields match the device's current value; when hidden it gives up the
        // back key.
        if(!hidden) {
            hideTab();
            setBackListener(this);
            initView();
        } else {
            setBackListener(null);
        }
    }

    /**
     * Needs an attached MainActivity host; it is only reached from onStart and when the fragment
     * is shown.
     */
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

    @Override
    public void onClick(View view) {
            switch (view.getId()) {
                case  R.id.frag_device_bind_timer_return: {
                    showDeviceFragment();
                    break;
                }
                case  R.id.frag_device_bind_timer_save_data: {
                    saveData2Server();
                    break;
                }
                default:
            }
    }

    /**
     * Builds and sends the save request from the two fields. Empty fields count as zero, and the
     * total is split again so extra seconds carry into minutes: 1 minute and 75 seconds is 135
     * seconds, shown again as 2 and 15.
     */
    private void saveData2Server() {
        String token = ((MainActivity)getActivity()).getToken();
        String uniqueId = ((MainActivity)getActivity()).getUniqueId();

        String minutes =  mSettingMinutes.getText().toString();
        String second = mSettingSecond.getText().toString();

        if(minutes.equals(""))
            minutes = "0";
        if(second.equals(""))
            second = "0";

        int m = Integer.valueOf(minutes);
        int s = Integer.valueOf(second);

        int totalSecond = 0;
        // When both fields are zero the total stays 0 and is sent as turning the timer off, with
        // isBindCloseTime 0 and closeTime 0.
        if(m != 0 || s != 0) {
            totalSecond = m * 60 + s;
            Log.e(TAG, "saveData2Server: totalSecond :" + totalSecond );

            String min = String.valueOf(totalSecond /60);
            String sec = String.valueOf(totalSecond % 60);
            Log.e(TAG, "saveData2Server: min :" + min );
            Log.e(TAG, "saveData2Server: sec :" + sec );
            // The limit applies to whole minutes after carrying. For example, 99 minutes and 60
            // seconds makes 6000 seconds, or 100 minutes; that is rejected before any request is
            // built, and the fields stay as typed.
            if(totalSecond /60  >= 100) {
                //超过了100分钟 弹窗警告
                UIHelper.promptError(getActivity(), getString(R.string.ERR_SETTING_TIME_TOO_LONG));
                return;
            }
            mSettingMinutes.setText(min);
            mSettingSecond.setText(sec);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // With no device id no request is sent and the progress overlay is not shown.
            if(mDeviceId != null) {
                jsonObject.put("cid", mDeviceId);
                if(totalSecond == 0) {
                    jsonObject.put("isBindCloseTime", 0);
                } else {
                    jsonObject.put("isBindCloseTime", 1);
                }
                jsonObject.put("closeTime", totalSecond);
                String body = jsonObject.toString();
                Log.e(TAG, "saveData2Server: body  ： " + body);
                ServerRequest request = newPostJSONRequest(this,token,uniqueId,PATH_BIND_CLOSE_TIME,body);
                // onRequestCompleted switches on this tag, so it must match the case label there.
                request.setTag("saveBinderSetting");
                request.execute();

                // The overlay goes up only after the request has been started; onRequestCompleted
                // hides it.
                mProgressForm.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    private void showDeviceFragment() {
        UIHelper.hideSoftKeyboard(getActivity());
        MainActivity ma = (MainActivity)getActivity();
        ma.showDeviceFragment(mDeviceId);
    }



    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {
        // The overlay is hidden before the activity check so it comes down for every reply,
        // including a failed request, which otherwise shows the user nothing.
        mProgressForm.setVisibility(View.GONE);

        // The reply can arrive after the fragment has left its activity; then the MainActivity
        // lookups and the dialog are skipped.
        if (getActivity() == null)
            return;
        if (success) {
            String tag = r.tag();
            switch (tag) {
                case "saveBinderSetting": {
                    Log.e(TAG, "onRequestCompleted: respBody : " + respBody);
                    MainActivity ma = (MainActivity)getActivity();

                    Main main = ma.getMain();
                    if(main != null) {
                        Device dd = main.getDevice(mDeviceId);
                        try {
                            JSONObject jsonObject = new JSONObject(respBody);
                            // The success dialog appears only when updateBasicInfo returns true. A
                            // false result, an unparseable body or a device no longer listed shows
                            // nothing.
                            if(dd != null && dd.updateBasicInfo(jsonObject)) {

                                showSuccessfulDialog();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    break;

            }
        }
    }

    /**
     * Confirmation shown once updateBasicInfo has taken the server's reply; its OK button only
     * closes it.
     */
    private void showSuccessfulDialog() {
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.ok);
        db.setMessage(R.string.bind_success);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        db.create().show();
    }

    @Override
    public void onBack() {
        // The back key does the same as the return button.
        showDeviceFragment();
    }
}
