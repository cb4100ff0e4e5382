/*
 * Shows the account-settings menu with entries for changing the password, binding an email and
 * logging out, plus a return button. Every navigation goes through MainActivity methods. The email
 * entry first fetches account info from "/loadAccountInfo" using MainActivity's token and unique
 * id. onRequestCompleted2 routes that reply by tag to analyzeResult, which stores the returned
 * email under "EMAIL" in the "LOGIN" preferences and picks the email screen or the bind-email
 * screen. As with the password screen, the fragment is MainActivity's back handler only while
 * shown.
 */
package com.ellavo.cosylin.SettingUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountNewsFragment extends Fragment implements View.OnClickListener, ServerRequest.IServerRequestListener2,
        OnBackPressedListener {

    private Button logOut;


    private String mAccount;
    /**
     * Looked up in the activity's view hierarchy, not in this fragment's layout, so it is an
     * overlay owned by the activity.
     */
    private View mProgressForm;

    /**
     * TAG_EMAIL marks the account-info request for dispatch in onRequestCompleted2; EMAIL is the
     * preference key the fetched address is saved under.
     */
    public static final String TAG_EMAIL = "TAG_EMAIL";
    public static final String EMAIL = "EMAIL";


    public static MyAccountNewsFragment newInstance(Activity context) {
        MyAccountNewsFragment f = new MyAccountNewsFragment();
        f.loadLoginData(context);
        return f;
    }

    private void loadLoginData(Activity context) {
        SharedPreferences share = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        // Missing key defaults to an empty string.
        mAccount = share.getString("Account", "");
    }

    public MyAccountNewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mProgressForm = getActivity().findViewById(R.id.common_progress_form);

        View v = inflater.inflate(R.layout.fragment_my_account_news, container, false);

        v.findViewById(R.id.Change_Password_relativeLayout).setOnClickListener(this);
        v.findViewById(R.id.bind_email_address_relativeLayout).setOnClickListener(this);
        v.findViewById(R.id.frag_about_btn_return).setOnClickListener(this);
        logOut = (Button) v.findViewById(R.id.log_out);
        logOut.setOnClickListener(this);

        // Registers as back handler at creation; onHiddenChanged swaps it on show and hide.
        setBackListener(this);
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.e("myAccountNewsFragment", "onStart");
        if (isVisible()) {
            hideTab();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MyAccountNewsPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyAccountNewsPage");
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.frag_about_btn_return:
                gotoSettingFragment();
                break;

            case R.id.bind_email_address_relativeLayout:
                bingEmailAddress();
                break;

            case R.id.Change_Password_relativeLayout:
                showChangPasswordFragment();
                break;

            case R.id.log_out:
                showTipsDialog();
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick an answer. Yes dismisses it and hands
     * logout to MainActivity.onLogout; no only dismisses.
     */
    private void showTipsDialog() {
        UIHelper.hideSoftKeyboard(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.sure_to_logout)).setCancelable(false).setTitle(R.string.Tips_dialog)
                .setPositiveButton(R.string.YES,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                logout();
                            }
                        })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void logout() {
        MainActivity ma = (MainActivity) getActivity();
        ma.onLogout();
    }


    private void showBindEmailFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showBindEmailFragment();
        }
    }

    private void showEmailFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showEmailFragment();
        }
    }

    private void showChangPasswordFragment() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showChangPasswordFragment();
        }

    }

    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown, hide the tab bar and handle back; when hidden, give back handling up.
        if (!hidden) {
            hideTab();
            setBackListener(this);
        } else {
            setBackListener(null);
        }
    }

    @Override
    public void onBack() {
        // Back goes straight to the settings screen, the same as the return button.
        gotoSettingFragment();
    }

    private void gotoSettingFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showSettingFragment();
    }

    /**
     * Shows the overlay and sends a GET for the account info. Which email screen opens is decided
     * only when the reply reaches analyzeResult.
     */
    public void bingEmailAddress() {
        mProgressForm.setVisibility(View.VISIBLE);

        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();


        ServerRequest request = ServerRequest.newGetRequest(this, token, uniqueId, "/loadAccountInfo");
        request.setTag(MyAccountNewsFragment.TAG_EMAIL);
        request.execute();
    }

    @Override
    public void onRequestCompleted2(ServerRequest r, boolean success, ServerError error, String headers, String respBody) {

        // The overlay is hidden first, then the method stops if the fragment is detached or there
        // is no body. A success is dispatched by tag. A failure shows an error prompt only when an
        // error object came back.
        mProgressForm.setVisibility(View.GONE);
        if (getActivity() == null)
            return;
        if (respBody == null)
            return;
        Log.e("", "onRequestCompleted2: respBody " + respBody);
        Log.e("", "onRequestCompleted2: success " + success);
        if (success) {
            String tag = r.tag();


            switch (tag) {

                case MyAccountNewsFragment.TAG_EMAIL:
                    analyzeResult(respBody);
                    break;
            }
        } else if (error != null) {

            UIHelper.newPromptError(getActivity(), error);
        }

    }

    private void analyzeResult(String respBody) {
        if (!respBody.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(respBody);
                if (jsonObject.has("email")) {
                    String email = jsonObject.getString("email");

                    SharedPreferences share = getActivity().getSharedPreferences("LOGIN",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = share.edit();
                    edit.putString(EMAIL, email);
                    edit.apply();

                    if (!email.equals("") && isEmail(email)) {
                        showEmailFragment();
                    } else {
                        showBindEmailFragment();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }


}
