/*
 * Runs the registration screen: it checks the account and the password typed twice, builds a JSON
 * body with those values plus OS and app details and a device token read from MainActivity, and
 * sends it with a ServerRequest from newAuthorizeRequest. The account rides on the request's tag
 * and the password on its extTag, so onRequestCompleted can read them back, save them in the
 * "LOGIN" preferences and hand the token and id to the host as a Uri. While a request is pending
 * the form is hidden and the progress view shown, and completion or any failed check restores the
 * form. The host must be a MainActivity that also implements OnFragmentInteractionListener.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own clicks, its own server replies and back presses routed from MainActivity.
 */
public class RegisterFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, ServerRequest.IServerRequestListener,OnBackPressedListener {
    /**
     * Used both as the request path and as the path of the Uri passed to the listener on success.
     */
    public static final String PATH_REGISTER = "/register";

    private static final String TAG = "RegisterFragment";

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    //View
    private View mProgressForm;
    private View mRegisterForm;

    private EditText mAccountView;
    private EditText mPasswordView;
    private EditText mPasswordConfirmView;

    /**
     * Set in onAttach and cleared in onDetach; onRequestCompleted drops replies that arrive while
     * it is null.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        // Set up the register form.
        mAccountView = (EditText) v.findViewById(R.id.frag_register_account);
        mPasswordView = (EditText) v.findViewById(R.id.frag_register_password);
        mPasswordConfirmView = (EditText) v.findViewById(R.id.frag_register_password_confirm);

        mProgressForm = v.findViewById(R.id.common_progress_form);
        mRegisterForm = v.findViewById(R.id.frag_register_register_form);

        Button signUpBtn = (Button) v.findViewById(R.id.frag_register_btn_sign_up);
        signUpBtn.setOnClickListener(this);

        TextView hasAccountView = (TextView) v.findViewById(R.id.frag_register_has_account);
        hasAccountView.setOnClickListener(this);

        ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.frag_register_show_password);
        // TYPE_CLASS_TEXT alone shows the characters, and adding TYPE_TEXT_VARIATION_PASSWORD
        // masks them; both password fields always switch together.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
                    mPasswordConfirmView.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordConfirmView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        // Routes back presses here as soon as the view exists; onHiddenChanged moves the routing
        // when the fragment is shown or hidden.
        setBackListener(this);
        return v;
    }

    private void setBackListener(OnBackPressedListener listener){
        // Skips registration when the fragment is not attached; otherwise the host is cast to
        // MainActivity.
        if(getActivity()!=null)
            ((MainActivity)getActivity()).setOnBackPressedListener(listener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On show, the tab bar is hidden again and back presses come here; on hide, null is passed
        // so this fragment stops taking them.
        if (!hidden) {
            hideTab();
            setBackListener(this);
        }else{
            setBackListener(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG,"onStart");
        // Only a visible fragment hides the tab bar, so one added in the hidden state leaves it
        // alone.
        if(isVisible()){
            hideTab();
        }
    }

    /**
     * Casts the host without a null check, so it must only run while attached.
     */
    private void hideTab() {
        ((MainActivity) getActivity()).hideTab();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is what enforces the interface; a failed cast is rethrown with the activity
            // named in the message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Clicks from any other view id fall through and do nothing.
        switch (vId) {
            case R.id.frag_register_has_account:
                showLoginFragment();
                break;
            case R.id.frag_register_btn_sign_up:
                attemptRegister();
                break;
        }
    }

    private void showLoginFragment() {
        ((MainActivity) getActivity()).showLoginFragment();
    }

    /**
     * Checks run in a fixed order, and the first failure sets an error on its field, focuses it
     * and returns. For example, account "abc" stops at the length check with
     * ERR_ACCOUNT_TOO_SHORT, before the password is read.
     */
    private void attemptRegister() {
        // Stays false on every early return and on any exception, so the finally block brings the
        // form back.
        boolean verifyOK = false;

        // Hidden before validation, so each early return depends on the finally block to show it
        // again.
        mRegisterForm.setVisibility(View.INVISIBLE);

        try {
            // Store values at the time of the register attempt.
            String account = mAccountView.getText().toString();

            if (TextUtils.isEmpty(account)) {
                mAccountView.setError(getActivity().getString(R.string.ERR_ACCOUNT_NEED));
                mAccountView.requestFocus();
                return;
            }
            if (account.length() < 6) {
                mAccountView.setError(getActivity().getString(R.string.ERR_ACCOUNT_TOO_SHORT));
                mAccountView.requestFocus();
                return;
            }

            if (account.length() > 20) {
                mAccountView.setError(getActivity().getString(R.string.ERR_ACCOUNT_TOO_LONG));
                mAccountView.requestFocus();
                return;
            }

            // Blank-space detection is left to MainActivity.isHaveBlankSpace.
            if (((MainActivity) getActivity()).isHaveBlankSpace(account)) {
                mAccountView.setError(getActivity().getString(R.string.ERR_ACCOUNT_CANNOT_HAVE_SPECIAL_CHARACTERS));
                mAccountView.requestFocus();
                return;
            }


            String password = mPasswordView.getText().toString();

            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getActivity().getString(R.string.ERR_PASSWORD_NEED));
                mPasswordView.requestFocus();
                return;
            }

            if (((MainActivity) getActivity()).isHaveBlankSpace(password)) {
                mPasswordView.setError(getActivity().getString(R.string.ERR_PASSWORD_CANNOT_HAVE_SPECIAL_CHARACTERS));
                mPasswordView.requestFocus();
                return;
            }

            String passwordConfirm = mPasswordConfirmView.getText().toString();
            if (TextUtils.isEmpty(passwordConfirm)) {
                mPasswordConfirmView.setError(getActivity().getString(R.string.ERR_PASSWORD_CONFIRM_NEED));
                mPasswordConfirmView.requestFocus();
                return;
            }

            // The match is checked before the password length, so "abc" typed into both fields
            // gets ERR_PASSWORD_TOO_SHORT on the password field, while two different values get
            // the confirm error first.
            if (!password.equals(passwordConfirm)) {
                mPasswordConfirmView.setError(getActivity().getString(R.string.ERR_PASSWORD_CONFIRM_ERROR));
                mPasswordConfirmView.requestFocus();
                return;
            }

            if (password.length() < 6) {
                mPasswordView.setError(getActivity().getString(R.string.ERR_PASSWORD_TOO_SHORT));
                mPasswordView.requestFocus();
                return;
            }

            if (password.length() > 20) {
                mPasswordView.setError(getActivity().getString(R.string.ERR_PASSWORD_TOO_LONG));
                mPasswordView.requestFocus();
                return;
            }


            //json object
            JSONObject js = new JSONObject();
            // A JSONException is only printed, and the body is still sent with whatever keys were
            // put before it.
            try {
                MainActivity ma = (MainActivity) getActivity();

                js.put("Account", account);
                js.put("Password", password);
                js.put("OS", ma.getAndroidVer());
                js.put("AppVersionCode", ma.getAppVersionCode());
                js.put("AppVersion", ma.getAppVer());
                js.put("DevToken", ma.getDeviceToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Mask the password before logging
            String logText = js.toString();
            // A copy parsed from the string gets "***" in place of the password, so js keeps the
            // real value for the request; if that parse fails, an empty string is logged.
            try {
                logText = new JSONObject(logText).put("Password", "***").toString();
            } catch (JSONException e) {
                logText = "";
            }
            Log.e(TAG,"attemptRegister  JSONObject = " + logText );

            // The progress view appears only once every check has passed.
            mProgressForm.setVisibility(View.VISIBLE);

            ServerRequest request = newAuthorizeRequest(this, PATH_REGISTER, account, password, js.toString());
            // The password and account travel with the request so onRequestCompleted can read them
            // back with extTag() and tag().
            request.setExtTag(password);
            request.setTag(account);
            request.execute();

            // Set only after execute() returns, so an exception while building or starting the
            // request still restores the form.
            verifyOK = true;
        }finally {
            if (!verifyOK) {
                mProgressForm.setVisibility(View.GONE);
                mRegisterForm.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {
        // A reply that arrives after detach is ignored and the views are left untouched.
        if( mListener==null || getActivity()==null){
            return;
        }
        mProgressForm.setVisibility(View.GONE);
        mRegisterForm.setVisibility(View.VISIBLE);
        if (success) {
            String tk = null;
            String uniqueId = "";

            // A JSON body with "tk" and "id" is expected. If parsing or either key fails, the
            // whole body becomes the token: {"tk":"a"} without "id" sets tk to the full body
            // string and leaves uniqueId as "".
            try {
                JSONObject obj = new JSONObject(respBody);
                tk = obj.getString("tk");
                uniqueId = obj.getString("id");
            } catch (JSONException e) {
                tk = respBody;
                e.printStackTrace();
            }

            String account = r.tag();
            String password = r.extTag();
            saveRegisterData(uniqueId, account, password);

            // Yields a Uri of the form /register?token=...&id=..., which the listener uses to tell
            // which screen produced the result.
            Uri.Builder ub = new Uri.Builder();
            mListener.onFragmentInteraction(this, ub.path(PATH_REGISTER).appendQueryParameter("token", tk)
                    .appendQueryParameter("id", uniqueId).build());
        } else {
            if (error != null) {
                // Code 3 is shown on the account field and code 4 on the password field; any other
                // code goes to UIHelper.newPromptError, and a null error shows nothing beyond the
                // restored form.
                switch (error.getCode()) {
                    case 3:
                        mAccountView.setError(error.getMsg());
                        mAccountView.requestFocus();
                        break;
                    case 4:
                        mPasswordView.setError(error.getMsg());
                        mPasswordView.requestFocus();
                        break;
                    default:
                        UIHelper.newPromptError(getActivity(), error);
                        break;
                }
            }
        }
    }

    /**
     * Stores the account, password and unique id under "LOGIN" with RememberPassword set to true.
     * apply() writes asynchronously, and the method does nothing when the fragment is detached.
     */
    private void saveRegisterData(String uniqueId, String account, String password) {
        if (getActivity() == null)
            return;
        SharedPreferences share = getActivity().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("Account", account);
        edit.putString("Password", password);
        edit.putString("Uniqueid", uniqueId);
        edit.putBoolean("RememberPassword", true);
        edit.apply();
    }

    @Override
    public void onBack() {
        showLoginFragment();
    }
}
