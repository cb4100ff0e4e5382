package com.ellavo.cosylin.SettingUI;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.ellavo.cosylin.utils.Callbacks;
import com.ellavo.cosylin.utils.EmptyTextChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened after a verification code was mailed to the address being bound (BingEmailFragment). It
 * shows that address, read from EMAIL in the "LOGIN" preferences, takes the mailed code and binds
 * the address: /verification checks the code, then /setAccount binds the address to the logged-in
 * account. Afterwards it goes on as the bind screen's return does: to the main screen when the
 * binding began at the login reminder, else to the account screen. Return and back go to the bind
 * email screen.
 */
public class ShowSecurityCodeFragment extends Fragment implements View.OnClickListener, OnBackPressedListener,
        ServerRequest.IServerRequestListener2 {

    private static final String PATH_VERIFICATION = "/verification";
    private static final String PATH_SETTING_ACCOUNT = "/setAccount";
    private static final String TAG_VERIFICATION = "TAG_VERIFICATION";
    private static final String TAG_SETTING_EMAIL = "TAG_SETTING_EMAIL";

    private String mEmail;

    private TextView mEmailView;
    private EditText mCodeView;
    private Button affirmBtn;
    private View mProgressForm;

    public ShowSecurityCodeFragment() {
        // Required empty public constructor
    }

    public static ShowSecurityCodeFragment newInstance(Activity context) {
        ShowSecurityCodeFragment fragment = new ShowSecurityCodeFragment();
        fragment.loadLoginData(context);
        return fragment;
    }

    private void loadLoginData(Activity context) {
        SharedPreferences share = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        mEmail = share.getString(BingEmailFragment.EMAIL, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_show_security_code, container, false);
        v.findViewById(R.id.frag_security_code_btn_return).setOnClickListener(this);
        mEmailView = (TextView) v.findViewById(R.id.frag_security_code_email);
        mEmailView.setText(mEmail);
        mProgressForm = v.findViewById(R.id.common_progress_form);
        mCodeView = (EditText) v.findViewById(R.id.frag_security_code_code);
        affirmBtn = (Button) v.findViewById(R.id.frag_security_code_affirm);
        affirmBtn.setOnClickListener(this);
        // Confirm is enabled once a code is typed, as on the register code screen.
        setClickable(false);
        mCodeView.addTextChangedListener(new EmptyTextChangedListener(new Callbacks.EmptyCallback<CharSequence>() {
            @Override
            public void onYes(CharSequence code) {
                setClickable(true);
            }

            @Override
            public void onNo(CharSequence code) {
                setClickable(false);
            }
        }));
        setBackListener(this);
        return v;
    }

    private void setClickable(boolean clickable) {
        affirmBtn.setEnabled(clickable);
        affirmBtn.setBackgroundResource(clickable ? R.drawable.shape_btn_green : R.drawable.shape_btn_gray);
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
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideTab();
            setBackListener(this);
            // The instance is reused, so the address bound this time is read again.
            loadLoginData(getActivity());
            mEmailView.setText(mEmail);
            mCodeView.setText("");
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
            case R.id.frag_security_code_btn_return:
                gotoBindEmailFragment();
                break;
            case R.id.frag_security_code_affirm:
                UIHelper.hideSoftKeyboard(getActivity());
                sendVerifyCode();
                break;
        }
    }

    /** The code goes as the password and as the "verify" header, as on the register code screen. */
    private void sendVerifyCode() {
        String verify = mCodeView.getText().toString();
        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_VERIFICATION, mEmail, verify, "");
        request.setExtHeader("verify", verify);
        request.setTag(TAG_VERIFICATION);
        request.execute();
    }

    private void bindEmail() {
        MainActivity ma = (MainActivity) getActivity();
        JSONObject js = new JSONObject();
        try {
            js.put("email", mEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newPostJSONRequest(this, ma.getToken(), ma.getUniqueId(),
                PATH_SETTING_ACCOUNT, js.toString());
        request.setTag(TAG_SETTING_EMAIL);
        request.execute();
    }

    @Override
    public void onRequestCompleted2(ServerRequest r, boolean success, ServerError error, String headers, String respBody) {
        mProgressForm.setVisibility(View.GONE);
        if (!success) {
            UIHelper.newPromptError(getActivity(), error);
        } else if (TAG_VERIFICATION.equals(r.tag())) {
            bindEmail();
        } else {
            Toast.makeText(getActivity(), R.string.bind_success, Toast.LENGTH_LONG).show();
            goOn();
        }
    }

    private void goOn() {
        MainActivity ma = (MainActivity) getActivity();
        SharedPreferences share = ma.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        if (share.getBoolean("IS_REMIND_BING", false)) {
            share.edit().putBoolean("IS_REMIND_BING", false).apply();
            ma.onLoginOK();
        } else {
            ma.showMyAccountNewsFragment();
        }
    }

    private void gotoBindEmailFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showBindEmailFragment();
        }
    }

    @Override
    public void onBack() {
        gotoBindEmailFragment();
    }
}
