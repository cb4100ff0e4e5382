package com.ellavo.cosylin.SettingUI;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class AboutFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, OnBackPressedListener, ServerRequest.IServerRequestListener {
    public static final String PATH_VERSION_NEW = "/app/latest";// 获取软件的最新版本
    private static final String TAG = "AboutFragment";
    /**
     * onRequestCompleted matches String.valueOf(r.tag()) against this value, so only a request
     * tagged with exactly this string has its body parsed.
     */
    private static final String TAG_GET_VERSION_NEW = "getVersionNew";

    private static ArrayList<String> list = new ArrayList<>();
    private OnFragmentInteractionListener mListener;
    private TextView mVersionNameView;
    private TextView mVersionNameViewSec;

    private TextView updateMessageTV;
    private TextView tipsTV;
    /**
     * MainActivity fills this in getNewVersionInfo, and initView shows it only when a newer
     * version code exists; saveUpdateMessage can rebuild it as a numbered list.
     */
    private String updateMessageStr;

    private String versionNameCurrent;
    private String versionNameNew;
    /**
     * Version codes start at 0. If getCurrentVersionInfo returns early or the package lookup
     * fails, this stays 0 and any positive new code is taken as newer.
     */
    private int versionCodeCurrent;
    private int versionCodeNew;

    private ListView newsList;


    public AboutFragment() {
    }

    /**
     * Takes no arguments; all version data comes from the host activity and the PackageManager in
     * onCreateView.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        // button bar
        v.findViewById(R.id.frag_about_btn_return).setOnClickListener(this);

        mVersionNameView = (TextView) v.findViewById(R.id.frag_about_app_version);
        mVersionNameViewSec = (TextView) v.findViewById(R.id.frag_about_app_version_new);
        updateMessageTV = (TextView) v.findViewById(R.id.news_list);
        tipsTV = (TextView) v.findViewById(R.id.tips);

        //  get the newest version information
        getNewVersionInfo();

        // get current version information
        getCurrentVersionInfo();

        // Must follow both reads above, since initView only reads the fields they set.
        initView();

        // Sends back presses here from the first time the view is created; onHiddenChanged keeps
        // this up to date after that.
        setBackListener(this);
        return v;
    }

    private void initView() {

        Log.e(TAG, "versionCodeNew is   :" + versionCodeNew);
        Log.e(TAG, "versionCodeCurrent is   :" + versionCodeCurrent);
        if (versionCodeNew > versionCodeCurrent) {
            // Each label gets a trailing space so the version name that follows is separated from
            // it.
            String currentName = getString(R.string.current_ver) + " ";
            String newName = getString(R.string.newest_ver) + " ";
            mVersionNameView.setText(currentName + versionNameCurrent);
            mVersionNameViewSec.setText(newName + versionNameNew);

            updateMessageTV.setText(updateMessageStr);
            updateMessageTV.setVisibility(View.VISIBLE);
            tipsTV.setVisibility(View.VISIBLE);
        } else {
            String appName = getString(R.string.app_name) + " ";
            mVersionNameView.setText(appName + versionNameCurrent);
            mVersionNameViewSec.setText(R.string.frag_about_copyright);

            updateMessageTV.setText(R.string.there_is_newest_ver);
            updateMessageTV.setVisibility(View.VISIBLE);
            tipsTV.setVisibility(View.GONE);
        }
    }

    /**
     * @param updateMessage apkUpdateMessage
     */
    private void saveUpdateMessage(String updateMessage) {
        // list is static and shared by every instance, so it is cleared before it is refilled. An
        // empty updateMessage keeps the old updateMessageStr. updateMessage must not be null,
        // because equals is called on it.
        list.clear();
        if (updateMessage.equals("")) {
            Log.e(TAG, "date is null");
        } else {
            updateMessageStr = "";
            JSONArray messages;
            try {
                // The input is expected to be a JSON array of strings. If the array cannot be
                // parsed, updateMessageStr stays "" and list stays empty; a failure partway
                // through keeps the entries added before it.
                messages = new JSONArray(updateMessage);
                Log.e(TAG, "saveUpdateMessage: st : " + messages.toString());
                for (int i = 0; i < messages.length(); i++) {
                    String message = messages.getString(i);

                    String number = String.valueOf(i + 1);
                    number = number + ". ";
                    // Entries are numbered from 1. For ["Fix A","Fix B"], updateMessageStr becomes
                    // " \r\n\r\n 1. Fix A \r\n\r\n 2. Fix B", which starts with a separator
                    // because it begins as "".
                    message = number + message;

                    // add 2 new line to div lines.
                    updateMessageStr = String.format("%s \r\n\r\n %s", updateMessageStr, message);

                    // list holds the same numbered entries without the separators.
                    list.add(message);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "saveUpdateMessage: " + list.toString());
            Log.e(TAG, "updateMessageStr : " + updateMessageStr);
        }
    }

    private void getNewVersionInfo() {
        // The host must be a MainActivity that is attached; the values are only as current as
        // MainActivity's at the moment the view is created.
        MainActivity mc = (MainActivity) getActivity();
        versionCodeNew = mc.getmNewVersionCode();
        versionNameNew = mc.getmNewVersionName();
        updateMessageStr = mc.getUpdateMessageStr();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");

        // hideTab runs here only if the fragment is actually shown; a fragment shown later through
        // a hide/show transaction is handled in onHiddenChanged.
        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visit opens and
        // closes one analytics page.
        MobclickAgent.onPageStart("About_us_Page");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("About_us_Page");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onCreateView does not run again when a hidden fragment is shown, so the back listener is
        // registered again here. Clearing it on hide stops back presses from reaching a screen
        // that is not visible.
        if (!hidden) {
            setBackListener(this);
            hideTab();
        } else {
            setBackListener(null);
        }
    }

    private void getCurrentVersionInfo() {
        // When detached, this returns and leaves versionCodeCurrent at 0 and versionNameCurrent
        // null.
        if (getActivity() == null) {
            return;
        }
        try {
            versionCodeCurrent = getActivity().
                    getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            Log.e(TAG, "versionCodeCurrent is  : " + versionCodeCurrent);
            versionNameCurrent = getActivity().
                    getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //隐藏底部菜单
    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    /**
     * Does nothing while the fragment is not attached to an activity.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    /**
     * Forwards to the listener set in onAttach; does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(this, uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener; otherwise the cast
        // failure is thrown again with a message naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that no calls reach an activity that has been detached.
        mListener = null;
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        // Only the return button is handled; clicks from any other view id are ignored.
        int id = v.getId();
        switch (id) {
            case R.id.frag_about_btn_return:
                gotoSettingFragment();
                break;
        }

    }

    @Override
    public void onBack() {
        gotoSettingFragment();
    }

    /**
     * Does nothing when detached, so a late click or back press after detach has no effect.
     */
    private void gotoSettingFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showSettingFragment();
        }
    }

    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {
        String errorStr;
        if (error != null) {
            errorStr = ServerError.getErrString(error.getCode());
            Log.e("SendVerifyCodeActivity", "onRequestCompleted2: error " + errorStr);
            Log.e("SendVerifyCodeActivity", "onRequestCompleted2: error " + error.getCode());
        }
        Log.e("SendVerifyCodeActivity", "onRequestCompleted2: respBody " + respBody);
        Log.e("SendVerifyCodeActivity", "onRequestCompleted2: success " + success);

        if (success) {
            Log.e("", "r.tag() is  " + r.tag());
            // String.valueOf turns a null tag into "null", which matches no case, instead of
            // switching on a null String and throwing.
            String tag = String.valueOf(r.tag());
            switch (tag) {
                case TAG_GET_VERSION_NEW:
                    try {
                        JSONObject obj = new JSONObject(respBody);
                        versionCodeNew = obj.getInt("apkVersionCode");
                        versionNameNew = obj.getString("apkVersion");
                        String messageStr = obj.getString("apkUpdateMessage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else {
            Log.e(TAG, "error is : " + error);

            UIHelper.newPromptError(getActivity(), error);
        }
    }

}
