package com.ellavo.cosylin;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.TimerHelper;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnConfigCancelListener;
import com.ellavo.cosylin.devicecfg.ConfigEventDate;
import com.ellavo.cosylin.devicecfg.ConfigMethodApn;
import com.ellavo.cosylin.devicecfg.ConfigMethodEspTouch;
import com.ellavo.cosylin.devicecfg.ConfigParams;
import com.ellavo.cosylin.devicecfg.IConfigCompleted;
import com.ellavo.cosylin.devicecfg.IConfigMethod;

import java.util.ArrayList;

/**
 * Connects a new plug to the home Wi-Fi. MainActivity hands it the Wi-Fi to use
 * (saveWifiParameters) and the mode (changeCheckBoxStatus: true = APN, false = smart config),
 * both possibly before the view exists. The config methods register here for the cancel action
 * and report their outcome through onConfigCompleted. Return and back go to the config guide.
 * Ticking the APN box opens the APN guide, whose result ticks it; "Choose another network" opens
 * the Wi-Fi list, whose pick comes back through saveWifiParameters.
 */
public class DeviceConfigFragment extends Fragment implements IConfigCompleted, View.OnClickListener, OnBackPressedListener {
    private static final String TAG = "DeviceConfigFragment";

    private String mHomeWifiSSID;
    private String mHomeWifiBSSID;
    private boolean mIsApn;

    private TextView mSsidView;
    private CheckBox mApnCheckBox;
    private EditText mPasswordView;
    private View mProgressForm;

    private final ArrayList<OnConfigCancelListener> mCancelListeners = new ArrayList<>();

    public DeviceConfigFragment() {
        // Required empty public constructor
    }

    public static DeviceConfigFragment newInstance() {
        return new DeviceConfigFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_config, container, false);
        v.findViewById(R.id.frag_device_config_btn_return).setOnClickListener(this);
        mSsidView = (TextView) v.findViewById(R.id.frag_device_config_ssid);
        mApnCheckBox = (CheckBox) v.findViewById(R.id.frag_device_config_apn);
        mApnCheckBox.setOnClickListener(this);
        mPasswordView = (EditText) v.findViewById(R.id.frag_device_config_password);
        mProgressForm = v.findViewById(R.id.common_progress_form);
        v.findViewById(R.id.frag_device_config_select_wifi).setOnClickListener(this);
        v.findViewById(R.id.frag_device_config_start).setOnClickListener(this);
        v.findViewById(R.id.frag_device_config_cancel).setOnClickListener(this);
        // Values given before the view existed are shown now.
        refreshUI();
        changeCheckBoxStatus(mIsApn);
        setBackListener(this);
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
     * Only stores the network; refreshUI shows it. Capabilities and whether it was picked from the
     * list change nothing here.
     */
    public void saveWifiParameters(String homeWifiSSID, String homeWifiBSSID, String wifiCapabilities, boolean isSelectWifi) {
        mHomeWifiSSID = homeWifiSSID;
        mHomeWifiBSSID = homeWifiBSSID;
    }

    /**
     * Shows the saved SSID. Before onCreateView there is no view yet and nothing happens.
     */
    public void refreshUI() {
        if (mSsidView != null) {
            mSsidView.setText(mHomeWifiSSID);
        }
    }

    /**
     * true selects the APN path, false smart config. The choice is kept until the view exists.
     */
    public void changeCheckBoxStatus(boolean apn) {
        mIsApn = apn;
        if (mApnCheckBox != null) {
            mApnCheckBox.setChecked(apn);
        }
    }

    /**
     * The same config method may register twice; it is kept once.
     */
    public void addListener(OnConfigCancelListener listener) {
        if (!mCancelListeners.contains(listener)) {
            mCancelListeners.add(listener);
        }
    }

    public void removeListener(OnConfigCancelListener listener) {
        mCancelListeners.remove(listener);
    }

    /**
     * Runs on the UI thread. A non-zero error is a string resource id; success goes back to the
     * device list, which reloads.
     */
    @Override
    public void onConfigCompleted(IConfigMethod method, Boolean isSmc, ConfigEventDate Umengdate, String startTime) {
        mCancelListeners.clear();
        showProgress(false);
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) {
            return;
        }
        int err = method.getError();
        Log.e(TAG, "onConfigCompleted: isSmc : " + isSmc + ", err : " + err);
        if (err != 0) {
            UIHelper.promptError(ma, getString(err));
        } else {
            ma.showMainFragmentAndReloadData(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideTab();
            setBackListener(this);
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
            case R.id.frag_device_config_btn_return:
                gotoConfigGuideFragment();
                break;
            case R.id.frag_device_config_apn:
                // Only the APN guide's result ticks the box (back2ApnConfig); unticking goes back
                // to smart config.
                if (mApnCheckBox.isChecked()) {
                    mApnCheckBox.setChecked(mIsApn);
                    ((MainActivity) getActivity()).showApnFirstGuideView();
                } else {
                    mIsApn = false;
                }
                break;
            case R.id.frag_device_config_select_wifi:
                ((MainActivity) getActivity()).showSelectWifiFragment();
                break;
            case R.id.frag_device_config_start:
                startConfig();
                break;
            case R.id.frag_device_config_cancel:
                cancelConfig();
                break;
        }
    }

    /**
     * Smart config on the home network, or APN config when the phone has joined the plug's own
     * access point. A prepare error is a string id shown to the user.
     */
    private void startConfig() {
        MainActivity ma = (MainActivity) getActivity();
        UIHelper.hideSoftKeyboard(ma);
        ConfigParams params = new ConfigParams(mHomeWifiSSID, mHomeWifiBSSID, mPasswordView.getText().toString(),
                null, null, CosyLinApp.getAccount(), null);
        params.wifiManager = (WifiManager) ma.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String startTime = new TimerHelper().getTime();
        IConfigMethod method;
        if (mIsApn) {
            method = new ConfigMethodApn(ma, params, this, startTime);
        } else {
            method = new ConfigMethodEspTouch(ma, params, this, startTime);
        }
        int err = method.prepare();
        if (err != 0) {
            UIHelper.promptError(ma, getString(err));
            return;
        }
        addListener((OnConfigCancelListener) method);
        showProgress(true);
        method.start();
    }

    /**
     * Tells every running method to stop. No completion follows a cancel, so the form comes back
     * here.
     */
    private void cancelConfig() {
        for (OnConfigCancelListener listener : new ArrayList<>(mCancelListeners)) {
            listener.onCancelNotify(true);
        }
        mCancelListeners.clear();
        showProgress(false);
    }

    private void showProgress(boolean show) {
        if (mProgressForm != null) {
            mProgressForm.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void gotoConfigGuideFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showConfigGuideFragment();
        }
    }

    @Override
    public void onBack() {
        gotoConfigGuideFragment();
    }
}
