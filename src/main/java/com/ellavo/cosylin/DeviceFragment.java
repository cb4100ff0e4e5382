package com.ellavo.cosylin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;

/**
 * The screen of one device, opened from the device list and returned to from the device
 * sub-screens. MainActivity keeps one instance and points it at another device with updateDevice.
 * Return and back go to the device list.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {
    private static final String ARG_DEVICE_ID = "deviceId";

    private String mDeviceId;

    private TextView mDeviceName;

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
        v.findViewById(R.id.frag_device_btn_return).setOnClickListener(this);
        mDeviceName = (TextView) v.findViewById(R.id.frag_device_name);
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

    /**
     * Only stores the id; the screen shows the device the next time it is shown
     * (onHiddenChanged).
     */
    public void updateDevice(String devId) {
        mDeviceId = devId;
    }

    /**
     * Shows the device's name; keeps the text when the device is not in the list.
     */
    private void initView() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null && mDeviceId != null) {
            Main main = ma.getMain();
            if (main != null) {
                Device device = main.getDevice(mDeviceId);
                if (device != null) {
                    mDeviceName.setText(device.getDeviceName());
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideTab();
            setBackListener(this);
            initView();
        } else {
            setBackListener(null);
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
        switch (v.getId()) {
            case R.id.frag_device_btn_return:
                showMainFragment();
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
