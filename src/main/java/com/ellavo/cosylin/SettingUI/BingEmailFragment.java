/*
 * Lets the user enter an email to bind. The confirm button is enabled only while the text passes
 * isEmail. Confirm hides the keyboard, shows a progress overlay and sends a verify request
 * carrying the email. On success, the email is stored under EMAIL in the LOGIN preferences and
 * MainActivity shows the security code screen; on failure, an error prompt appears. Back, from the
 * button or the key, asks for confirmation first. It then completes login or returns to the
 * account screen, depending on a flag read when the fragment was created with newInstance.
 */
package com.ellavo.cosylin.SettingUI;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.ConfirmCallback;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class BingEmailFragment extends Fragment implements View.OnClickListener, ServerRequest.IServerRequestListener2, OnBackPressedListener {

    private final static String PATH_VERIFY = "/getVerify";
    /**
     * getVerifyCode sets this as the request tag.
     */
    private final static String TAG_VERIFY = "TAG_VERIFY";
    /**
     * Preference key in the LOGIN file under which a verified email is stored.
     */
    public static final String EMAIL = "EMAIL";
    private EditText bingEmailET;
    private String mEmail;
    private ImageButton returnbingEmail;
    private Button affirmBtn;
    private View mProgressForm;

    private String mAccount;

    /**
     * Read once in newInstance. It decides where onBack leads and is not updated when
     * clearRemindBing rewrites the stored value.
     */
    private boolean isRemindBing;

    /**
     * Use this rather than the constructor. loadLoginData fills mAccount and isRemindBing, which
     * otherwise stay null and false.
     */
    public static BingEmailFragment newInstance(Activity context) {
        BingEmailFragment fragment = new BingEmailFragment();
        fragment.loadLoginData(context);
        return fragment;
    }

    /**
     * Missing keys give an empty account and false.
     */
    private void loadLoginData(Activity context) {
        SharedPreferences share = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        mAccount = share.getString("Account", "");
        isRemindBing = share.getBoolean("IS_REMIND_BING", false);
    }


    public BingEmailFragment() {
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bing_email, container, false);
        // Making the overlay clickable and focusable lets it take touches while it is visible, so
        // the form below cannot be used during a request.
        mProgressForm = v.findViewById(R.id.common_progress_form);
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        bingEmailET = (EditText) v.findViewById(R.id.bing_email);
        returnbingEmail = (ImageButton) v.findViewById(R.id.frag_bind_email_btn_return);
        returnbingEmail.setOnClickListener(this);
        affirmBtn = (Button) v.findViewById(R.id.affirm_btn);
        affirmBtn.setOnClickListener(this);
        // The field starts empty, so confirm starts disabled.
        setClickable(false);

        bingEmailET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged and afterTextChanged both re-check the whole current text, so the
                // button state follows every edit.
                if (isEmail(bingEmailET.getText().toString())) {
                    setClickable(true);
                } else {
                    setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEmail(bingEmailET.getText().toString())) {
                    setClickable(true);
                } else {
                    setClickable(false);
                }
            }
        });

        setBackListener(this);
        return v;
    }

    /**
     * The email expression
     *
     * @param email
     * @return true if the email is valid and contains no spaces
     */
    public static boolean isEmail(String email) {
        boolean valid = false;
        String pat = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
        Pattern pattern = Pattern.compile(pat);
        Matcher mat = pattern.matcher(email);
        if (mat.find()) {
            if (!email.contains(" ")) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * The enabled state and the background change together: green when enabled, gray when
     * disabled.
     */
    private void setClickable(boolean clickable) {
        if (clickable) {
            affirmBtn.setEnabled(true);
            affirmBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_green));
        } else {
            affirmBtn.setEnabled(false);
            affirmBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_gray));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("bingEmailFragment", "onStart");

        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BingEmail_Page");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BingEmail_Page");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.frag_bind_email_btn_return:
                // The return button goes through onBack, so it shows the same confirmation dialog
                // as the back key.
                onBack();
                break;
            case R.id.affirm_btn:
                UIHelper.hideSoftKeyboard(getActivity());
                getVerifyCode();
                break;
        }
    }

    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    //隐藏底部菜单
    private void hideTab(){
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // hideTab casts getActivity without a null check, so this runs only while attached.
            hideTab();
            setBackListener(this);
        } else {
            setBackListener(null);
        }
    }

    private void getVerifyCode() {
        String email = bingEmailET.getText().toString();
        // The overlay is shown before the request runs; onRequestCompleted2 hides it again
        // whatever the outcome.
        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_VERIFY, email, "", "");
        request.setTag(TAG_VERIFY);
        request.execute();
        Log.e("BingEmailFragment", "getVerifyCode");
    }

    @Override
    public void onBack() {
        UIHelper.hideSoftKeyboard(getActivity());
        // onYes navigates away; onNo leaves the screen as it is.
        UIHelper.showTipsDialog(getActivity(), new ConfirmCallback() {
            @Override
            public void onYes() {
                // If the flag was true at creation, login is completed and the stored flag is
                // reset to false, so later newInstance calls read false. Otherwise the account
                // news screen is shown.
                if (isRemindBing) {
                    gotoMainFragment();
                    clearRemindBing();
                } else {
                    gotoMyAccountNewsFragment();
                }
            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * change the SharedPreferences
     */
    private void clearRemindBing() {
        SharedPreferences share = getActivity().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean("IS_REMIND_BING", false);
        edit.apply();
    }

    private void gotoMainFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.onLoginOK();
        }
    }

    private void gotoMyAccountNewsFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showMyAccountNewsFragment();
        }
    }

    @Override
    public void onRequestCompleted2(ServerRequest r, boolean success, ServerError error, String headers, String respBody) {
        // Hidden first, so the overlay goes away on both success and failure.
        mProgressForm.setVisibility(View.GONE);
        // The field is read again when the response arrives, so the text in the field at that
        // moment is what gets stored.
        String email = bingEmailET.getText().toString();
        Log.e("", "onRequestCompleted2: respBody " + respBody);
        Log.e("", "onRequestCompleted2: success " + success);
        if (success) {
            // The email is saved before the security code screen is shown.
            SharedPreferences share = getActivity().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();
            edit.putString(EMAIL, email);
            edit.apply();
            showSecurityCodeFragment();
        } else {
            UIHelper.newPromptError(getActivity(), error);
        }
    }

    private void showSecurityCodeFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showSecurityCodeFragment();
        }
    }
}
