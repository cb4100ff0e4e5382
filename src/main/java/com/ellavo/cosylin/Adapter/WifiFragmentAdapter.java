/*
 * Shows a list of Wi-Fi entries as rows with a signal icon, a name, a security description and a
 * frequency in GHz. Each list element is a map whose "ITEM" value is an Object array of name,
 * capability text, frequency and level, which getView unpacks in that order. The level picks one
 * of four icon steps, taken from a lock icon set when the capability text names WEP or WPA and
 * from a plain set otherwise. Rows are recycled through a ViewHolder kept in the row tag.
 */
package com.ellavo.cosylin.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class WifiFragmentAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "WifiFragmentAdapter";
    private ArrayList<HashMap<String, Object>> mArrayList;
    private LayoutInflater viewLayoutInflater;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private View.OnClickListener btnClickListener;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private Activity activity;


    public WifiFragmentAdapter(LayoutInflater layoutInflater, ArrayList<HashMap<String, Object>> mArrayList
            , Activity activity, View.OnClickListener btnClickListener) {
        this.viewLayoutInflater = layoutInflater;
        this.mArrayList = mArrayList;
        this.activity = activity;
        this.btnClickListener = btnClickListener;
    }

    @Override
    public int getCount() {
        return this.mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = this.viewLayoutInflater.inflate(R.layout.fragment_wifi_list_item, null);
            mViewHolder = new ViewHolder();
            mViewHolder.wifiPerformanceIcon = (ImageView) convertView.findViewById(R.id.wifi_item_Image);
            mViewHolder.WiFiName = (TextView) convertView.findViewById(R.id.wifi_item_name);
            mViewHolder.WiFiDescribe = (TextView) convertView.findViewById(R.id.wifi_describe_text);
            mViewHolder.WiFiFrequency = (TextView) convertView.findViewById(R.id.wifi_type);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> map = this.mArrayList.get(position);
        // Expects indexes 0 and 1 to hold Strings and 2 and 3 to hold Integers. Any other layout
        // fails here with a ClassCastException, and a map without "ITEM" fails when the array is
        // read.
        Object[] wifiData = (Object[]) map.get("ITEM");
        String wifiSSID = (String) wifiData[0];
        String wifiDescribe = (String) wifiData[1];
        int wifiFrequency = (int) wifiData[2];
        // Frequency is divided by 1000, e.g. 2412 becomes about 2.412 and 5180 about 5.18.
        float wifiFrequencyGHz = (float) wifiFrequency / 1000;
        int wifiLevel = (int) wifiData[3];

        mViewHolder.WiFiName.setText(wifiSSID);
        // Rounds the float to three decimals half up, hiding its small binary error. So 2412 shows
        // as "2.412GHz" and 5180 as "5.180GHz".
        BigDecimal bd = new BigDecimal(wifiFrequencyGHz).setScale(3, BigDecimal.ROUND_HALF_UP);
        mViewHolder.WiFiFrequency.setText(bd + "GHz");

        //根据是否包含加密方式显示信号图标
        if (wifiDescribe.contains("WEP") || wifiDescribe.contains("WPA") || wifiDescribe.contains("WPA2")) {
            // Four steps with exclusive lower bounds: above -56, -56 to -65, -66 to -75, and -76
            // or lower. For example, -70 falls in the third step and gets the one-bar lock icon.
            if (-56 < wifiLevel) {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_loack3_icon_normal);
            } else if (-56 >= wifiLevel && wifiLevel > -66) {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_loack2_icon_normal);
            } else if (-66 >= wifiLevel && wifiLevel > -76) {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_loack1_icon_normal);
            } else {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_loack0_icon_normal);
            }
            // WEP wins when present. Otherwise the text must contain WPA, so it reads as WPA alone
            // without WPA2 and as WPA/WPA2 with it; every locked row gets a description, so a
            // recycled row never keeps a stale one.
            if (wifiDescribe.contains("WEP")) {
                mViewHolder.WiFiDescribe.setText(R.string.protecte_by_wep);
            } else if (wifiDescribe.contains("WPA") && (!wifiDescribe.contains("WPA2"))) {
                mViewHolder.WiFiDescribe.setText(R.string.protecte_by_wpa);
            } else if (wifiDescribe.contains("WPA2") && wifiDescribe.contains("WPA")) {
                mViewHolder.WiFiDescribe.setText(R.string.protecte_by_wpa_wpa2);
            }
        } else {
            //无密码信号显示
            if (-56 < wifiLevel) {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.wifi_wifi_icon_normal);
            } else if (-56 >= wifiLevel && wifiLevel > -66) {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_wifi2_icon_normal);
            } else if (-66 >= wifiLevel && wifiLevel > -76) {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_wifi1_icon_normal);
            } else {
                mViewHolder.wifiPerformanceIcon.setBackgroundResource(R.drawable.select_wifi0_icon_normal);
            }
            mViewHolder.WiFiDescribe.setText(R.string.no_password_required);
        }
        return convertView;
    }

    /**
     * Caches a row's child views between recycles; one instance lives in each inflated row's tag.
     */
    private class ViewHolder {
        TextView WiFiName;
        TextView WiFiDescribe;
        ImageView wifiPerformanceIcon;
        ImageView cutOffRule;
        TextView WiFiFrequency;
    }
}
