package com.ellavo.cosylin.SettingUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings tab. It shows the login state, opens the feedback, FAQ, about, Alexa and Google Home
 * screens, and checks the server for a newer app version. Its host must be a MainActivity, because
 * nearly every method casts getActivity() to it.
 */
public class SettingFragment extends ServerRequest.ServerRequestFragment
        implements View.OnClickListener, ServerRequest.IServerRequestListener, OnBackPressedListener,
        MsgManager.NotifyListener {

    private static final String TAG = "SettingFragment";
    private static final String PATH_SETTING_ACCOUNT = "/setAccount";
    private static final String PATH_GET_ACCOUNT = "/loadAccountInfo";

    public static final String PATH_VERSION_NEW = "/app/latest";
    public static final String PATH_MASG_NEW = "MASG_NEWS";

    private static final String TAG_GET_VERSION_NEW = "TAG_GET_VERSION_NEW";

    private String myAccount;

    private EditText emailView, phoneNumberView;

    private TextView settingNewTV;

    private OnFragmentInteractionListener mListener;
    private int versionCodeNew;
    private int versionCodeCurrent;

    private ImageView feedbackTag;
    private static final String HAVE_INFORMATION = "HAVE_INFORMATION";

    public SettingFragment() {
        // Required empty public constructor
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "SettingFragment is onCreate now ");

        // getNewVersionInfo casts getActivity() to MainActivity, so the fragment must still be
        // attached to a MainActivity when the posted call runs. The server reply is compared against
        // versionCodeCurrent, which is filled in right after the post. The request is posted: the
        // transaction that adds this tab also hides it, and that hide would stop it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getNewVersionInfo();
            }
        });
        getCurrentVersionInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "SettingFragment is onCreateView now ");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        TextView accountNewsTV = (TextView) v.findViewById(R.id.my_news_account_textV);
        View accountNew = v.findViewById(R.id.frag_my_news_view);
        accountNew.setOnClickListener(this);

        settingNewTV = (TextView) v.findViewById(R.id.frag_setting_tab_setting_tag);
        feedbackTag = (ImageView) v.findViewById(R.id.feedback_tag);


        // Get parameters from the shared preference
        SharedPreferences share = getActivity().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        boolean isVisitor = share.getBoolean("IsVisitor", false);
        // The visitor flag chooses which key fills myAccount, and both default to "". A visitor
        // sees the green "log in" prompt instead of an account name.
        if (isVisitor) {
            // visitor: offer to log in
            myAccount=share.getString("VisitorID", "");
            accountNewsTV.setText(R.string.login_now);
            accountNewsTV.setTextColor(Color.parseColor("#66cc00"));
        } else {
            myAccount = share.getString("Account", "");
            accountNewsTV.setText(myAccount);
            accountNewsTV.setTextColor(Color.parseColor("#999999"));
        }

        v.findViewById(R.id.frag_setting_feedback_view).setOnClickListener(this);
        v.findViewById(R.id.frag_setting_about_view).setOnClickListener(this);
        v.findViewById(R.id.frag_setting_FAQ).setOnClickListener(this);
        v.findViewById(R.id.frag_alexa_integration_view).setOnClickListener(this);
        v.findViewById(R.id.google_home_entry).setOnClickListener(this);

        // The back handler is set when the view is created. onHiddenChanged sets it again when the
        // tab is shown and clears it when the tab is hidden, so back presses on other tabs do not
        // open this exit dialog.
        setBackListener(this);

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart ");
        // isVisible() is false while the fragment is hidden, so the tab is selected only when it
        // is actually showing. Showing a hidden tab is handled in onHiddenChanged.
        if (isVisible()) {
            selectSettingTab();
            if (getActivity() != null) {
            }
        }

        Log.e(TAG, "onStart thread id : " + Thread.currentThread().getId());

        // The unread feedback count is refreshed on every start and every time the tab is shown.
        loadFeedbackUnreadMsg();
    }

    @Override
    public void onResume() {
        super.onResume();
        //使用 onPageStart 方法传入的 PageName 与使用 onPageEnd 方法传入的 PageName 必须保持一致。
        MobclickAgent.onPageStart("SettingPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        MobclickAgent.onPageEnd("SettingPage");
    }

    private void getCurrentVersionInfo() {
        Log.e(TAG, "getCurrentVersionInfo: ");
        if (getActivity() != null) {
            try {
                PackageManager manager = getActivity()
                        .getPackageManager();

                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                versionCodeCurrent = info.versionCode;
                String versionName = manager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    private void getNewVersionInfo() {
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        // The version check is posted with an empty body. Its reply is told apart in
        // onRequestCompleted by TAG_GET_VERSION_NEW.
        ServerRequest request = newPostJSONRequest(this, token, uniqueId, PATH_VERSION_NEW, "");
        request.setTag(TAG_GET_VERSION_NEW);
        request.execute();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged");
        if (!hidden) {
            //have fragment come to the front , so we reset listener
            setBackListener(this);
            selectSettingTab();
            MsgManager.instance().addListener(this);
            ((MainActivity) getActivity()).showMessageTag();
            loadFeedbackUnreadMsg();
        } else {
            setBackListener(null);
        }
    }

    private void selectSettingTab() {
        ((MainActivity) getActivity()).selectTab(3);
    }

    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(this, uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFragmentInteractionListener. The cast failure is rethrown with
        // a message naming the host.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // After detach, onButtonPressed finds mListener null and does nothing.
        mListener = null;
        super.onDetach();
    }

    private void loadFeedbackUnreadMsg() {
        FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(int count) {

                Log.e(TAG, "loadFeedbackUnreadMsg id: " + Thread.currentThread().getId());
                // A count of 0 does not hide the tag. Only tapping the feedback entry hides it. A
                // count that arrives after the fragment was detached has no activity to show it.
                if (count != 0 && getActivity() != null) {
                    // The callback may arrive off the main thread, so view changes are posted to
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            feedbackTag.setVisibility(View.VISIBLE);
                            // The stored flag defaults to true, so the activity is told about new
                            // feedback unless the flag was stored as false.
                            if (isHaveFeedbackInformation()) {
                                noticeHaveNewMsg();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String info) {

                Log.e(TAG, "loadFeedbackUnreadMsg id: " + Thread.currentThread().getId());
            }
        });
    }

    private void noticeHaveNewMsg() {
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        Uri.Builder ub = new Uri.Builder();
        mListener.onFragmentInteraction(this,
                ub.path(PATH_MASG_NEW)
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("id", uniqueId)
                        .build()
        );
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {

            case R.id.frag_my_news_view:

                // An empty account or a visitor ID containing "Visitor_" leads to logout, which
                // takes the user to login, instead of the account screen.
                if (myAccount.equals("") || myAccount.contains("Visitor_")) {
                    showLoginFragment();
                } else {
                    showMyAccountNews();
                }

                break;
            case R.id.frag_alexa_integration_view:
                showAlexaFragment();
                break;
            case R.id.google_home_entry:
                showGoogleHomeFragment();
                break;

            case R.id.frag_setting_feedback_view:
                // The unread marker is hidden before feedback opens, because opening it counts as
                // reading.
                feedbackTag.setVisibility(View.GONE);
                showFeedback();
                break;
            case R.id.frag_setting_FAQ:
                showFAQFragment();
                break;

            case R.id.frag_setting_about_view:
                showAboutFragment();
                break;

            default:

                break;
        }
    }

    private void showLoginFragment() {

        MainActivity ma = (MainActivity) getActivity();
        ma.onLogout();
    }

    private void showFeedback() {

        if (getActivity() != null) {

            // Clears IS_SHOW_GUIDE in "GUIDE_TAB" before the feedback screen starts. apply()
            // writes to disk asynchronously.
            clearShowGuide();
            ((MainActivity) getActivity()).showFeedbackActivity();
        }
    }

    private void clearShowGuide() {
        SharedPreferences share = getActivity()
                .getSharedPreferences("GUIDE_TAB", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean("IS_SHOW_GUIDE", false);
        edit.apply();
    }

    private void showFAQFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showFAQFragment();
        }
    }

    private void showAboutFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showAboutFragment();
        }
    }

    private void showAlexaFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showAlexaFragment();
        }
    }

    private void showGoogleHomeFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showGoogleHomeFragment();
        }
    }

    private void showMyAccountNews() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showMyAccountNewsFragment();
        }
    }

    private void doGetAccount() {

        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        ServerRequest request = newGetRequest(this, token,
                uniqueId, PATH_GET_ACCOUNT);
        request.setTag("getAccount");
        request.execute();
    }

    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {


        Log.e(TAG, "onRequestCompleted: respBody " + respBody);
        Log.e(TAG, "onRequestCompleted: success " + success);
        // A null body drops the reply even when the request failed, so no error prompt is shown in
        // that case.
        if (getActivity() == null || respBody == null) {
            return;
        }

        if (success) {
            String tag = r.tag();

            // Switching on a String throws NullPointerException if the tag is null. Only
            // TAG_GET_VERSION_NEW is handled, and any other tag falls through silently.
            switch (tag) {
                case TAG_GET_VERSION_NEW:
                    try {
                        JSONObject obj = new JSONObject(respBody);
                        // All three keys are read before anything is stored. If any one is
                        // missing, getInt or getString throws, and the whole update
                        // (sendVersionInfo, notice and tips) is skipped.
                        versionCodeNew = obj.getInt("apkVersionCode");
                        String versionNameNew = obj.getString("apkVersion");
                        String updateMessage = obj.getString("apkUpdateMessage");
                        sendVersionInfo(updateMessage, versionCodeNew, versionNameNew);

                        // Both calls require versionCodeNew to be strictly greater than
                        // versionCodeCurrent. Equal codes send no notice and hide the "new" tag.
                        noticeHaveNewAPPVersion();
                        showUpdateTips();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        } else {
            if (error != null) {
                UIHelper.newPromptError(getActivity(), error);
            }
        }
    }

    private void noticeHaveNewAPPVersion() {
        // If the package lookup failed, versionCodeCurrent stays 0, so any positive server code
        // counts as newer.
        if (versionCodeNew > versionCodeCurrent) {
            String token = ((MainActivity) getActivity()).getToken();
            String uniqueId = ((MainActivity) getActivity()).getUniqueId();
            Uri.Builder ub = new Uri.Builder();
            // The activity reads the request from the URI path. With token "t" and id "u" this
            // builds "/app/latest?token=t&id=u".
            mListener.onFragmentInteraction(this,
                    ub.path(PATH_VERSION_NEW)
                            .appendQueryParameter("token", token)
                            .appendQueryParameter("id", uniqueId)
                            .build()
            );
        }
    }

    private void showUpdateTips() {

        // show update text
        if (versionCodeNew > versionCodeCurrent) {
            settingNewTV.setVisibility(View.VISIBLE);
        } else {
            settingNewTV.setVisibility(View.GONE);
        }
    }

    private void sendVersionInfo(String updateMessage, int newVersionCode, String newVersionName) {
        // An empty message leaves the version code, name and text in MainActivity unchanged.
        if (updateMessage.equals("")) {
            Log.e(TAG, "date is null");
        } else {
            String updateMessageStr = "";
            JSONArray messages;
            try {
                messages = new JSONArray(updateMessage);
                Log.e(TAG, "saveUpdateMessage: st : " + messages.toString());
                // Each entry is numbered and separated by blank lines, with a leading blank line.
                // For ["Fix A","Add B"] the result is " \r\n\r\n 1. Fix A \r\n\r\n 2. Add B".
                for (int i = 0; i < messages.length(); i++) {
                    String message = messages.getString(i);
                    String number = String.valueOf(i + 1);
                    number += ". ";
                    message = number + message;
                    updateMessageStr = String.format("%s \r\n\r\n %s", updateMessageStr, message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs even after a JSON error, so the code and name are still stored, along with
            // whatever text was built before the error, possibly "".
            MainActivity mc = (MainActivity) getActivity();
            mc.setmNewVersionCode(newVersionCode);
            mc.setmNewVersionName(newVersionName);
            mc.setUpdateMessageStr(updateMessageStr);
        }

    }

    private class LoadFeedbackTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
                @Override
                public void onSuccess(int count) {

                }

                @Override
                public void onError(int code, String info) {
                }
            });


            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            if (aBoolean) {

            }


        }
    }

    private boolean isHaveFeedbackInformation() {
        SharedPreferences share = getActivity()
                .getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        return share.getBoolean(HAVE_INFORMATION, true);
    }

    private void setFeedbackInformationSharedPreferences() {
        SharedPreferences share = getActivity()
                .getSharedPreferences("LOGIN", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(HAVE_INFORMATION, false);
        edit.apply();
    }

    private boolean analyzeResult(String resp) {
        boolean isNice = false;

        if (!resp.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(resp);

                if (jsonObject.has("email")) {
                    jsonObject.getString("email");
                }

                if (jsonObject.has("telephone")) {
                    jsonObject.getString("telephone");
                }

                isNice = true;
            } catch (JSONException e) {
                e.printStackTrace();
                isNice = false;
            }
        }

        return isNice;
    }

    private void logout() {

        MainActivity ma = (MainActivity) getActivity();
        ma.onLogout();
    }

    @Override
    public void onJSONNotify(int msgId, String type, JSONObject jsonObject, boolean isLoadMessage) {
    }

    /**
     * Interface of OnBackPressedListener implementation
     *
     */
    @Override
    public void onBack() {

        // At this time, we place a confirm dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // OK finishes the host activity, and Cancel only closes the dialog.
        builder.setTitle(R.string.frag_main_exit_app);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // Exit the application.
                        getActivity().finish();
                    }
                }
        );

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss the dialog.
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
