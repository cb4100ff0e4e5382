/*
 * Runs the change-password screen: the user types the old and new password, the input is checked
 * on the device, a password-update request is sent, and the screen reacts to the server's reply.
 * newInstance reads the account and stored password from the "LOGIN" shared preferences before the
 * fragment is attached. Text watchers keep the clear buttons and the confirm button in step with
 * the two fields. Confirm runs length and character checks, then sendPasswordToServer builds a
 * JSON body and starts the request; onRequestCompleted2 hides the progress overlay and, on
 * success, blanks the saved password and switches to the login screen. While shown, the fragment
 * is MainActivity's back-press handler, and it removes itself when hidden.
 */
package com.ellavo.cosylin.SettingUI;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.ConfirmCallback;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.ellavo.cosylin.utils.AppUtils;
import com.ellavo.cosylin.utils.Callbacks;
import com.ellavo.cosylin.utils.EmptyTextChangedListener;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click, request-result, toggle and back-press listener, so onClick and
 * onCheckedChanged tell their sources apart by view id.
 */
public class ChangPasswordFragment extends Fragment implements
        View.OnClickListener, ServerRequest.IServerRequestListener2,
        CompoundButton.OnCheckedChangeListener, OnBackPressedListener {

    private EditText oldPasswordET;
    private EditText newPasswordET;
    private Button deletePassword;
    private Button deletePassword2;
    /**
     * Filled by loadLoginData; sendPasswordToServer later overwrites oldPassword with the text
     * typed into the old-password field.
     */
    private String mAccount;
    private String oldPassword;
    private String mPassword;
    /**
     * Overlay shown while a request is in flight and hidden in onRequestCompleted2. It is made
     * clickable and focusable so it takes the touches that land on it.
     */
    private View mProgressForm;
    private Button affirmBtn;
    private ImageButton returnChange;


    /**
     * Tag set on the update request; UPDATE_PASSWORD is the path given to newAuthorizeRequest.
     */
    public static final String CHANG_PASSWORD = "ChangPassword";
    public static final String UPDATE_PASSWORD = "/updatepassword";

    /**
     * Use this rather than the bare constructor, which leaves mAccount and oldPassword null.
     */
    public static ChangPasswordFragment newInstance(Activity context) {
        ChangPasswordFragment f = new ChangPasswordFragment();
        f.loadLoginData(context);
        return f;
    }

    /**
     * Missing keys fall back to empty strings, so mAccount is never null after this call.
     */
    private void loadLoginData(Activity context) {
        SharedPreferences share = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        mAccount = share.getString("Account", "");
        oldPassword = share.getString("Password", "");
        Log.e("changPassword", "mAccount is " + mAccount);
    }

    public ChangPasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_chang_password, container, false);

        oldPasswordET = (EditText) v.findViewById(R.id.old_password);
        newPasswordET = (EditText) v.findViewById(R.id.new_password);

        mProgressForm = v.findViewById(R.id.common_progress_form);
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        returnChange = (ImageButton) v.findViewById(R.id.frag_change_btn_return);
        returnChange.setOnClickListener(this);

        affirmBtn = (Button) v.findViewById(R.id.affirm_change_btn);
        affirmBtn.setOnClickListener(this);

        deletePassword = (Button) v.findViewById(R.id.delete_password);
        deletePassword.setOnClickListener(this);
        deletePassword2 = (Button) v.findViewById(R.id.delete_password2);
        deletePassword2.setOnClickListener(this);


        // One listener serves both fields, so a change to either one rechecks the buttons for
        // both.
        oldPasswordET.addTextChangedListener(mEmptyTextChangedListener);
        newPasswordET.addTextChangedListener(mEmptyTextChangedListener);


        ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.frag_login_show_password_old);
        toggleButton.setOnCheckedChangeListener(this);

        ToggleButton toggleButton2 = (ToggleButton) v.findViewById(R.id.frag_login_show_password_new);
        toggleButton2.setOnCheckedChangeListener(this);

        // Registers as the back handler when the view is built; onHiddenChanged re-registers or
        // clears it later.
        setBackListener(this);

        return v;
    }

    /**
     * onNo hides both clear buttons and disables confirm, whichever field changed. onYes
     * recomputes every control from the current text of both fields.
     */
    EmptyTextChangedListener mEmptyTextChangedListener = new EmptyTextChangedListener(new Callbacks.EmptyCallback<CharSequence>() {
        @Override
        public void onYes(CharSequence text) {
            checkSubmitEnabled();
        }

        @Override
        public void onNo(CharSequence text) {
            deletePassword2.setVisibility(View.GONE);
            deletePassword.setVisibility(View.GONE);
            affirmBtn.setEnabled(false);
        }
    });


    /**
     * Each clear button is visible only while its own field has text, and confirm is enabled only
     * when both have text. Example: old "abc", new "" gives delete visible, delete2 gone, confirm
     * disabled.
     */
    private void checkSubmitEnabled() {

        if (TextUtils.isEmpty(oldPasswordET.getText().toString()))
            deletePassword.setVisibility(View.GONE);
        else
            deletePassword.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(newPasswordET.getText().toString()))
            deletePassword2.setVisibility(View.GONE);
        else
            deletePassword2.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(oldPasswordET.getText().toString()) || TextUtils.isEmpty(newPasswordET.getText().toString()))
            affirmBtn.setEnabled(false);
        else
            affirmBtn.setEnabled(true);

    }

    //判断editText中的内容，是否有特殊字符
    private boolean hasNoSpecialCharacters() {
        boolean b = false;

        String oldText = oldPasswordET.getText().toString();
        String newText = newPasswordET.getText().toString();
        // matches() must cover the whole string, so each field may hold only ASCII letters and
        // digits. The * means an empty field also passes. Example: "abc123" passes, "abc_1" fails.
        Pattern oldPattern = Pattern.compile("[0-9a-zA-Z]*");
        Pattern newPattern = Pattern.compile("[0-9a-zA-Z]*");
        Matcher oldMatcher = oldPattern.matcher(oldText);
        Matcher newMatcher = newPattern.matcher(newText);
        if (oldMatcher.matches() && newMatcher.matches()) {
            b = true;
            Log.e("hasNoSpecialCharacters", "hasNoSpecialCharacters is true");
        } else {
            Log.e("hasNoSpecialCharacters", "hasNoSpecialCharacters is false");
        }
        return b;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("changePasswordFragment", "onStart");
        // The tab bar is hidden here only if the fragment is already visible; when it is shown
        // later, onHiddenChanged hides it instead.
        if (isVisible()) {
            hideTab();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause pair the analytics page start and end for this page.
        MobclickAgent.onPageStart("ChangePasswordPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ChangePasswordPage");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.frag_change_btn_return:
                onBack();
                break;

            case R.id.delete_password:
                // setText fires the text watcher, so the clear buttons and confirm button update
                // without an explicit call.
                oldPasswordET.setText("");
                break;

            case R.id.delete_password2:
                newPasswordET.setText("");
                break;
            case R.id.affirm_change_btn:

                // Checks run in order and the first failure shows a toast and stops. Both lengths
                // must be 6 to 20 inclusive, and all four length checks share one message.
                // Example: old "12345" (5 chars) fails, "123456" passes. Only when every check
                // passes is the keyboard hidden and the request sent.
                if (oldPasswordET.getText().toString().length() < 6) {
                    Toast.makeText(getActivity(), getString(R.string.password_require), Toast.LENGTH_LONG).show();
                    break;

                } else if (oldPasswordET.getText().toString().length() > 20) {
                    Toast.makeText(getActivity(), getString(R.string.password_require), Toast.LENGTH_LONG).show();
                    break;
                } else if (newPasswordET.getText().toString().length() < 6) {
                    Toast.makeText(getActivity(), getString(R.string.password_require), Toast.LENGTH_LONG).show();
                    break;
                } else if (newPasswordET.getText().toString().length() > 20) {
                    Toast.makeText(getActivity(), getString(R.string.password_require), Toast.LENGTH_LONG).show();
                    break;
                } else if (!hasNoSpecialCharacters()) {
                    Toast.makeText(getActivity(), R.string.HAS_SPECIAL_CHARACTERS, Toast.LENGTH_LONG).show();
                    Log.e("hasNoSpecialCharacters", "hasNoSpecialCharacters is false");
                    break;
                } else {
                    UIHelper.hideSoftKeyboard(getActivity());
                    sendPasswordToServer();
                    Log.e("hasNoSpecialCharacters", "hasNoSpecialCharacters is true");
                }
                break;
        }
    }

    /**
     * Reads both fields again. An empty field gets an inline error and focus and nothing is sent.
     * Matching old and new values only show a toast. Otherwise the JSON body is built and the
     * request started.
     */
    private void sendPasswordToServer() {
        oldPassword = oldPasswordET.getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordET.setError(getActivity().getString(R.string.ERR_OLD_PASSWORD_NEED));
            oldPasswordET.requestFocus();

        } else {

            mPassword = newPasswordET.getText().toString();
            if (TextUtils.isEmpty(mPassword)) {
                newPasswordET.setError(getActivity().getString(R.string.ERR_NEW_PASSWORD_NEED));
                newPasswordET.requestFocus();

            } else {

                if (oldPassword.equals(mPassword)) {
                    Toast.makeText(getActivity(), getString(R.string.same_password_hint), Toast.LENGTH_LONG).show();
                } else {

                    JSONObject js = new JSONObject();
                    try {
                        // Assumes the host activity is MainActivity, which supplies the device and
                        // app fields of the body.
                        MainActivity ma = (MainActivity) getActivity();
                        js.put("account", mAccount);
                        js.put("password", mPassword);
                        js.put("oldPassword", oldPassword);

                        js.put("OS", ma.getAndroidVer());
                        js.put("AppVersion", ma.getAppVer());
                        js.put("AppVersionCode", ma.getAppVersionCode());

                        js.put("DevToken", ma.getDeviceToken());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Overlay goes up before execute so it covers the screen until
                    // onRequestCompleted2 hides it.
                    mProgressForm.setVisibility(View.VISIBLE);
                    // The request is authorised with the stored account and the old password just
                    // typed, not the value loaded from preferences.
                    ServerRequest request = ServerRequest.newAuthorizeRequest(this, UPDATE_PASSWORD, mAccount, oldPassword, js.toString());
                    request.setTag(CHANG_PASSWORD);
                    request.execute();
                }
            }
        }
    }


    /**
     * A null listener removes this fragment as back handler. Nothing happens if the fragment is
     * detached.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
        Log.e("ChangPasswordFragment", "setBackListener");
    }

    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
        Log.e("ChangPasswordFragment", "hideTab");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("ChangPasswordFragment", "onHiddenChanged");
        // When shown, hide the tab bar and take back presses again. When hidden, both fields are
        // cleared so the typed passwords are gone next time, and the back handler is released.
        if (!hidden) {
            hideTab();
            setBackListener(this);
        } else {
            oldPasswordET.setText("");
            newPasswordET.setText("");
            setBackListener(null);
        }
    }


    @Override
    public void onBack() {
        UIHelper.hideSoftKeyboard(getActivity());
        UIHelper.showTipsDialog(getActivity(), getResources().getString(R.string.dialog_content_cancel), new ConfirmCallback() {
            @Override
            public void onYes() {
                gotoMyAccountNewsFragment();
            }

            @Override
            public void onNo() {

            }
        });

    }

    private void gotoMyAccountNewsFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showMyAccountNewsFragment();
    }

    private void openLoginFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showLoginFragment();
    }

    /**
     * The overlay is hidden first, whatever the outcome. On success the saved password is blanked
     * before the login screen opens, so the old one is not reused. Failure is only logged.
     */
    @Override
    public void onRequestCompleted2(ServerRequest r, boolean success,
                                    ServerError error, String headers, String respBody) {
        mProgressForm.setVisibility(View.GONE);
        if (error != null) {

            String errorStr = ServerError.getErrString(error.getCode());

            Log.e("ChangPasswordFragment", "onRequestCompleted2: error " + errorStr);
            Log.e("ChangPasswordFragment", "onRequestCompleted2: error " + error.getCode());
        }

        Log.e("ChangPasswordFragment", "onRequestCompleted2: respBody " + respBody);
        Log.e("ChangPasswordFragment", "onRequestCompleted2: success " + success);

        if (success) {
            clearSavedPassword();
            openLoginFragment();
            Toast.makeText(getActivity(), getString(R.string.change_password_successful), Toast.LENGTH_LONG).show();
        } else {
            Log.e("changepassword", "onRequestCompleted2: " + error.getCode());
        }

    }

    /**
     * Blanks only the "Password" key and keeps "Account". apply writes in the background.
     */
    private void clearSavedPassword() {
        SharedPreferences share = getActivity().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("Password", "");
        edit.apply();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.e("changPassword", "is check: " + b);
        switch (compoundButton.getId()) {
            case R.id.frag_login_show_password_old:
                AppUtils.showOrHintPassword(b, oldPasswordET);
                break;

            case R.id.frag_login_show_password_new:
                AppUtils.showOrHintPassword(b, newPasswordET);
                break;
        }

    }

    /**
     * Installs a filter that rejects a whole inserted chunk if it holds any character from the
     * listed set. Returning "" drops the insertion and null keeps it as typed. Example: pasting
     * "ab#c" inserts nothing, "abc" is kept. setFilters replaces any filters the field had.
     */
    public static void setEditTextInhibitInputSpeChat(EditText editText) {
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";
                Pattern pattern = Pattern.compile(speChat);
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) return "";
                else return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

}
