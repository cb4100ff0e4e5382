/*
 * Runs a short setup guide whose first page is chosen by the launch intent's "command" extra: a
 * device configuration intro or the first APN page. Each page is a newly inflated layout set as
 * the whole content view, with buttons wired to move between pages; pageNum records which APN page
 * is showing so onBackPressed can step back. The guide ends by finishing with result code 1 once
 * isConnectESPWifi accepts the current Wi-Fi connection, or with result code 2 from the return and
 * back controls.
 */
package com.ellavo.cosylin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.ResisterUI.BaseActivity;

public class GuideActivity extends BaseActivity {
    /**
     * Set to 1 or 2 by the two APN pages; it stays 0 on the device configuration page, where
     * onBackPressed matches no case and does nothing.
     */
    private int pageNum;

    private static final String TAG = "GuideActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An absent or unrecognised command leaves the activity without a content view.
        String result = this.getIntent().getExtras().getString("command");
        if (result != null) {
            switch (result) {
                case "showApnFirstGuideView":
                    showApnFirstGuideView();
                    break;

                case "showDeviceConfigGuideView":
                    showDeviceConfigGuideView();
                    break;
            }
        }
    }

    private void showDeviceConfigGuideView() {
        View view = LayoutInflater.from(this.getApplication()).inflate(R.layout.fragment_device_config_guide, null);
        Button startConfigBtn = (Button) view.findViewById(R.id.frag_add_device_guide_start_config);
        startConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting configuration leads to the first APN page; the return button on this
                // page finishes with result 2.
                showApnFirstGuideView();
            }
        });
        ImageButton btnReturn = (ImageButton) view.findViewById(R.id.frag_config_guide_btn_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back2SmartConfig();
            }
        });
        setContentView(view);
    }

    /**
     * desc: show the first apn guide page with the animated operation hint.
     */
    private void showApnFirstGuideView() {
        View view = LayoutInflater.from(this.getApplication()).inflate(R.layout.view_apn_config_first_guide, null);
        // With pageNum 1, a back press finishes with result 2.
        pageNum = 1;
        ImageView operationImageView = (ImageView) view.findViewById(R.id.operation_image_view);
        // The drawable resource must be an animation list for this cast to hold; starting it plays
        // the operation hint.
        AnimationDrawable ad = (AnimationDrawable) getResources().getDrawable(R.drawable.icon_add_device_guide_operation);
        operationImageView.setImageDrawable(ad);
        if (ad != null) {
            ad.start();
        }

        ImageButton btnReturn = (ImageButton) view.findViewById(R.id.frag_apn_guide_btn_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back2SmartConfig();
            }
        });

        Button btnBack = (Button) view.findViewById(R.id.frag_apn_guide_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back2SmartConfig();
            }
        });

        Button btnNext = (Button) view.findViewById(R.id.frag_apn_guide_nest_button);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward to the second page, where back and return both lead here again.
                showApnSecondGuideView();
            }
        });
        setContentView(view);
    }


    /**
     * to show the apn second guide view.
     * the "connect success" button only goes on when the current wifi ssid contains ESP_, otherwise an error is shown.
     */
    private void showApnSecondGuideView() {
        View view = LayoutInflater.from(this.getApplication()).inflate(R.layout.view_apn_config_second_guide, null);
        // With pageNum 2, a back press rebuilds the first page.
        pageNum = 2;
        TextView firstTitle = (TextView) view.findViewById(R.id.textView3);
        // The layout's title view is reused and given the second-page title text.
        firstTitle.setText(R.string.apn_config_second_title);
        ImageButton btnReturn = (ImageButton) view.findViewById(R.id.frag_apn_config_wifi_guide_btn_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "showApnSecondGuideView: return apn first guide view");
                showApnFirstGuideView();
            }
        });
        Button btnConnect = (Button) view.findViewById(R.id.frag_apn_config_wifi_guide_btn_connet);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "showApnSecondGuideView: show wifi setting");
                // Opens the system Wi-Fi picker through its intent action; the user comes back and
                // presses the success button.
                startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
            }
        });
        Button btnSuccess = (Button) view.findViewById(R.id.frag_apn_config_wifi_guide_btn_connet_success);
        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure isConnectESPWifi has already shown an error, so nothing else happens
                // and the page stays.
                if (isConnectESPWifi(GuideActivity.this)) {
                    Log.e(TAG, "onClick connect device wifi success");
                    // 跳转
                    back2ApnConfig();
                }
            }
        });
        setContentView(view);
    }

    // return difference views according current page number
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed: press back button");
        switch (pageNum) {
            case 1:
                back2SmartConfig();
                break;
            case 2:
                showApnFirstGuideView();
                break;
        }
    }

    /**
     * Returns true only when Wi-Fi is enabled, connection info exists, and the SSID contains
     * "ESP_"; every false path shows an error through UIHelper.promptError, and Wi-Fi being off
     * has its own message. contains is used, so a quoted SSID such as "\"ESP_01\"" still matches.
     */
    public static boolean isConnectESPWifi(Context context) {
        boolean result = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            UIHelper.promptError(context, context.getString(R.string.ERR_WIFI_NOT_ENABLE));
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                if (wifiInfo.getSSID() != null && (wifiInfo.getSSID()).contains("ESP_")) {
                    result = true;
                } else {
                    Log.e(TAG, "isConnectESPWifi: wifi is null or the connecting wifi not start with ESP_");
                    UIHelper.promptError(context, context.getString(R.string.ERR_NEED_JOIN_ESP_WIFI_FIRST));
                }
            } else {
                UIHelper.promptError(context, context.getString(R.string.ERR_NEED_JOIN_ESP_WIFI_FIRST));
            }
        }
        return result;
    }

    // finish with result 1 so the caller goes on with the apn configuration
    private void back2ApnConfig() {
        // 1 and 2 are the only result codes this activity sets, so the caller tells the outcomes
        // apart by them.
        this.setResult(1);
        this.finish();
    }

    // finish with result 2 so the caller goes back to smart config
    private void back2SmartConfig() {
        this.setResult(2);
        this.finish();
    }
}
