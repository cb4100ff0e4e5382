package com.ellavo.cosylin;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;
import com.ellavo.cosylin.data.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of one device, opened from the device list and returned to from the device
 * sub-screens. MainActivity keeps one instance and points it at another device with updateDevice.
 * It shows the plug's state and readings, switches it, and opens the device's screens. Return and
 * back go to the device list.
 */
public class DeviceFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, ServerRequest.IServerRequestListener, OnBackPressedListener {
    private static final String ARG_DEVICE_ID = "deviceId";
    private static final String PATH_DEV_REQUEST = "/devRequest";
    /** While the screen is shown the readings are asked for again this often. */
    private static final int POLL_INTERVAL = 5000;

    private String mDeviceId;

    private TextView mDeviceName;
    private ImageView mDeviceImage;
    private TextView mStatus;
    private Button mSwitchBtn;
    private TextView mPower;
    private TextView mVoltage;
    private TextView mCurrent;
    private TextView mEventCount;
    private View mProgressForm;

    private Handler pollHandler = new Handler();
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            loadRuntime();
        }
    };

    public DeviceFragment() {
        // Required empty public constructor
    }

    public static DeviceFragment newInstance(String devId) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, devId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_DEVICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device, container, false);
        mDeviceName = (TextView) v.findViewById(R.id.frag_device_name);
        mDeviceImage = (ImageView) v.findViewById(R.id.frag_device_image);
        mStatus = (TextView) v.findViewById(R.id.frag_device_status);
        mSwitchBtn = (Button) v.findViewById(R.id.frag_device_btn_switch);
        mPower = (TextView) v.findViewById(R.id.frag_device_power);
        mVoltage = (TextView) v.findViewById(R.id.frag_device_voltage);
        mCurrent = (TextView) v.findViewById(R.id.frag_device_current);
        mEventCount = (TextView) v.findViewById(R.id.frag_device_event_count);
        mProgressForm = v.findViewById(R.id.common_progress_form);

        int[] buttons = {R.id.frag_device_btn_return, R.id.frag_device_btn_switch, R.id.frag_device_btn_info,
                R.id.frag_device_btn_edit, R.id.frag_device_btn_count_down, R.id.frag_device_btn_power_history,
                R.id.frag_device_btn_regular_task, R.id.frag_device_btn_delay_task, R.id.frag_device_btn_trigger,
                R.id.frag_device_btn_events};
        for (int id : buttons) {
            v.findViewById(id).setOnClickListener(this);
        }
        setBackListener(this);
        initView();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden fragment is not visible here; onHiddenChanged hides the tab once it is shown.
        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            startPolling();
        }
    }

    @Override
    public void onPause() {
        pollHandler.removeCallbacks(pollTask);
        super.onPause();
    }

    /**
     * Only stores the id; the screen shows the device the next time it is shown
     * (onHiddenChanged).
     */
    public void updateDevice(String devId) {
        mDeviceId = devId;
    }

    private Device getDevice() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null || mDeviceId == null) {
            return null;
        }
        Main main = ma.getMain();
        return main == null ? null : main.getDevice(mDeviceId);
    }

    /**
     * Shows the device's name, image, state, relay and readings, and the unread events; keeps the
     * texts when the device is not in the list. The switch is shown only while it is online.
     */
    private void initView() {
        Device device = getDevice();
        if (device == null) {
            return;
        }
        mDeviceName.setText(device.getDeviceName());
        try {
            // The image name is an R.drawable field name, as in the device list.
            int imageId = Integer.parseInt(R.drawable.class.getDeclaredField(device.getDeviceImage()).get(null).toString());
            mDeviceImage.setImageResource(imageId);
        } catch (SecurityException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        boolean online = device.getNetStatus().equals("online");
        mStatus.setText(online ? R.string.frag_device_list_item_online : R.string.frag_device_list_item_offline);
        mSwitchBtn.setVisibility(online ? View.VISIBLE : View.INVISIBLE);
        mSwitchBtn.setSelected(device.isRelayOpen());
        mSwitchBtn.setText(device.isRelayOpen() ? R.string.frag_device_relay_on : R.string.frag_device_relay_off);
        mPower.setText(reading(device.getPower(), " W"));
        mVoltage.setText(reading(device.getVoltage(), " V"));
        mCurrent.setText(reading(device.getCurrent(), " A"));

        int count = MsgManager.instance().getUnreadEventCount(mDeviceId);
        mEventCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        mEventCount.setText(count > 99 ? "99" : String.valueOf(count));
    }

    private static String reading(String value, String unit) {
        return value == null || value.isEmpty() ? "--" : value + unit;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideTab();
            setBackListener(this);
            initView();
            startPolling();
        } else {
            pollHandler.removeCallbacks(pollTask);
            mProgressForm.setVisibility(View.GONE);
            setBackListener(null);
        }
    }

    private void startPolling() {
        pollHandler.removeCallbacks(pollTask);
        pollHandler.post(pollTask);
    }

    /**
     * Asks the plug for its relay and readings. It is sent as polling, so an offline plug shows
     * as offline here instead of raising the "device offline" dialog.
     */
    private void loadRuntime() {
        if (getActivity() == null || mDeviceId == null) {
            return;
        }
        sendDevRequest("/runtimeInfo", null, "runtime");
    }

    /** Switches the relay to the other state; the new state shows once the plug has answered. */
    private void switchRelay() {
        Device device = getDevice();
        if (device == null) {
            return;
        }
        CosyLinApp.cid = mDeviceId;
        mProgressForm.setVisibility(View.VISIBLE);
        sendDevRequest("/relay", device.isRelayOpen() ? "break" : "open", "operation");
    }

    private void sendDevRequest(String uri, String action, String tag) {
        MainActivity ma = (MainActivity) getActivity();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", mDeviceId);
            jsonObject.put("uri", uri);
            if (action != null) {
                jsonObject.put("action", action);
            }
            ServerRequest request = newPostJSONRequest(this, ma.getToken(), ma.getUniqueId(), PATH_DEV_REQUEST, jsonObject.toString());
            request.setTag(tag);
            if (tag.equals("runtime")) {
                CosyLinApp.polling = true;
            }
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    /**
     * Cancelled requests (hidden or paused) come back with neither error nor body. A reply
     * updates the device; error 11 marks it offline. The poll goes on while the screen is shown.
     */
    @Override
    public void onRequestCompleted(ServerRequest request, boolean success, ServerError error, String respBody) {
        boolean poll = request.tag().equals("runtime");
        if (poll) {
            CosyLinApp.polling = false;
        } else {
            mProgressForm.setVisibility(View.GONE);
        }
        if (getActivity() == null) {
            return;
        }
        Device device = getDevice();
        if (device != null) {
            if (success) {
                try {
                    device.updateRuntimeInfo(new JSONObject(respBody));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (error != null && error.getCode() == 11) {
                device.setNetStatus("offline");
            }
            initView();
        }
        if (poll && isResumed() && !isHidden()) {
            pollHandler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity ma = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.frag_device_btn_return:
                showMainFragment();
                break;
            case R.id.frag_device_btn_switch:
                switchRelay();
                break;
            case R.id.frag_device_btn_info:
                ma.showDeviceInfoFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_edit:
                ma.showEditDevFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_count_down:
                ma.showDeviceBindTimerFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_power_history:
                ma.showPowerHistoryFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_regular_task:
                ma.showRegularTaskFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_delay_task:
                ma.showDelayTaskFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_trigger:
                ma.showTriggerFragment(mDeviceId);
                break;
            case R.id.frag_device_btn_events:
                ma.showEventFragment(mDeviceId);
                break;
        }
    }

    private void showMainFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showMainFragment();
        }
    }

    @Override
    public void onBack() {
        showMainFragment();
    }
}
