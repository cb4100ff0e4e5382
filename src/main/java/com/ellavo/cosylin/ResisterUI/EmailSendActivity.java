/*
 * Collects an e-mail address to start either registration or a password reset, chosen by the
 * integer "tag" extra: 1 registers, and any other value resets. Input is checked in two stages.
 * Listeners on the field and the agreement check box switch the next button on and off through
 * setClickable. onClick then checks the format and the 32-character limit before sending one
 * ServerRequest tagged with its flow. The completion callback hides the progress overlay, logs the
 * outcome and, on success, forwards mode, account and the server-provided address to
 * SendVerifyCodeActivity, finishing this screen.
 */
package com.ellavo.cosylin.ResisterUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.ViewPackage.NoUnderLineClickableSpan;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for every ServerRequest it creates, so onRequestCompleted2 must
 * tell the replies apart by request tag.
 */
public class EmailSendActivity extends BaseActivity implements View.OnClickListener
        , ServerRequest.IServerRequestListener2 {

    private static final String TAG = "EmailSendActivity";
    /**
     * Set on outgoing requests and matched in onRequestCompleted2 to route the registration reply
     * and the reset reply.
     */
    private static final String TAG_REGISTER = "TAG_REGISTER";
    private static final String TAG_FORGET_PASSWORD = "TAG_FORGET_PASSWORD";
    private static final String PATH_VERIFY = "/getVerifyRegister";
    private static final String FORGET_PASSWORD = "/forgetpassword";

    private TextView accountET;
    private TextView titleTV;
    private CheckBox checkBox;
    private Button nextBtn;
    /**
     * Flow selector from the "tag" extra. It is -1 when the extra is absent, and -1 behaves like a
     * reset except that the agreement row stays visible.
     */
    private int mMode;
    private int number;
    private RelativeLayout loginNowView;
    private String mAccount;
    private LinearLayout agreementView;
    private TextView loginNowTV;
    private Context context;

    public static final String URL_AGREEMENT = "file:///android_asset/agreement.html";
    public static final String URL_CLAUSE = "file:///android_asset/clause.html";
    private final String AGREEMENT_FRAGMENT_TAG = "DEVICE_INFO_FRAGMENT_TAG";

    private TextView registerAgreement;

    /**
     * Overlay shown while a request runs. initView makes it clickable and focusable so it takes
     * touches meant for the controls underneath.
     */
    private View mProgressForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the analytics library's automatic activity timing. onResume and onPause report
        // this screen as a named page instead.
        MobclickAgent.openActivityDurationTrack(false);

        Intent intent = getIntent();
        mMode = intent.getIntExtra("tag", -1);
        mAccount = intent.getStringExtra("account");

        setContentView(R.layout.activity_register_set_email);
        initView();
        Log.e(TAG, "onCreate: ");
    }

    private void initView() {

        agreementView = (LinearLayout) findViewById(R.id.agreement_gone);
        loginNowView = (RelativeLayout) findViewById(R.id.login_now_gone);
        accountET = (EditText) findViewById(R.id.email_text);
        titleTV = (TextView) findViewById(R.id.email_title);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        // Starts checked, so a valid prefilled address can enable the button at once through
        // analyzeConditions.
        checkBox.setChecked(true);
        nextBtn = (Button) findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(this);
        ImageButton btnReturn = (ImageButton) findViewById(R.id.frag_btn_return);
        btnReturn.setOnClickListener(this);

        // The agreement and clause links sit at fixed character ranges of the hint text
        registerAgreement = (TextView) findViewById(R.id.agreement_register_hint);
        String agreementText = getResources().getString(R.string.register_hint_text);
        SpannableString spannableString = new SpannableString(agreementText);
        // Each link first hides the keyboard so the dialog is not covered, then opens its bundled
        // page.
        spannableString.setSpan(new NoUnderLineClickableSpan() {
            @Override
            public void onClick(View widget) {
                UIHelper.hideSoftKeyboard(EmailSendActivity.this);
                showAgreementWebView();
            }
        }, 20, 43, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new NoUnderLineClickableSpan() {
            @Override
            public void onClick(View widget) {
                UIHelper.hideSoftKeyboard(EmailSendActivity.this);
                showClauseWebView();
            }
        }, 48, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour spans reuse the clickable ranges so that exactly the tappable text shows
        // green.
        spannableString.setSpan(new ForegroundColorSpan(getResources().
                        getColor(R.color.green)),
                20, 43,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().
                        getColor(R.color.green)),
                48, 62,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        registerAgreement.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the clickable spans.
        registerAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        loginNowTV = (TextView) findViewById(R.id.login_nowTV);
        loginNowTV.setOnClickListener(this);
        // The button starts disabled; the branches below may enable it.
        setClickable(false);

        // A prefilled account enables the button only if it already parses as an address while the
        // box is checked.
        if (mAccount != null && !mAccount.equals("")) {
            accountET.setText(mAccount);
            analyzeConditions();
        }

        if (mMode == 1) {
            titleTV.setText(R.string.Registered_account);
            accountET.setHint(R.string.please_input_email);
        } else {
            titleTV.setText(R.string.Retrieve_password);
            accountET.setHint(R.string.please_input_account);
        }

        mProgressForm = findViewById(R.id.common_progress_form);
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        if (mMode == 2) {
            agreementView.setVisibility(View.GONE);
            loginNowView.setVisibility(View.GONE);
            // In mode 2 the agreement row is hidden and no listeners are attached, so the button
            // is enabled even with an empty field. Validation then happens only in onClick.
            setClickable(true);
        } else {
            // This listener acts only while the field holds a valid address; otherwise the button
            // keeps the state the text watcher last set.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isEmail(accountET.getText().toString())) {
                        if (checkBox.isChecked()) {
                            setClickable(true);
                        } else {
                            setClickable(false);
                        }
                    }
                }
            });

            // Any non-empty text enables the button while the agreement box is checked; the
            // format and length rules are applied on click. beforeTextChanged still sees the old
            // text, so the later callbacks settle the final state.
            accountET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (accountET.getText().toString().equals("") || !checkBox.isChecked()) {
                        setClickable(false);
                    } else {
                        setClickable(true);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (accountET.getText().toString().equals("") || !checkBox.isChecked()) {
                        setClickable(false);
                    } else {
                        setClickable(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (accountET.getText().toString().equals("") || !checkBox.isChecked()) {
                        setClickable(false);
                    } else {
                        setClickable(true);
                    }
                }
            });
        }
    }

    /**
     * When the box is unchecked the button is left as it is.
     */
    private void analyzeConditions() {
        if (checkBox.isChecked()) {
            if (isEmail(accountET.getText().toString())) {
                setClickable(true);
            } else {
                setClickable(false);
            }
        }
    }


    private static boolean isEmail(String email) {
        boolean valid = false;
        final Pattern pattern = Pattern.compile("^([a-zA-Z0-9_.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,6})+$");
        final Matcher mat = pattern.matcher(email);
        if (mat.find() && !email.contains(" ")) {
            valid = true;
        }
        return valid;
    }

    /**
     * This is the one place that pairs the enabled state with the green or gray background, so the
     * look always follows whether taps are accepted.
     */
    private void setClickable(boolean clickable) {
        if (clickable) {
            nextBtn.setEnabled(true);
            nextBtn.setBackgroundResource(R.drawable.shape_btn_green);
        } else {
            nextBtn.setEnabled(false);
            nextBtn.setBackgroundResource(R.drawable.shape_btn_gray);
        }
    }

    private void getVerifyCodeToRegister() {

        String account = accountET.getText().toString();
        if (account.contains(" ")) {
            Toast.makeText(this, R.string.ERR_ACCOUNT_CANNOT_HAVE_SPECIAL_CHARACTERS_IN_START_END, Toast.LENGTH_SHORT).show();
        } else {
            mProgressForm.setVisibility(View.VISIBLE);

            ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_VERIFY, account, "",
                    "");
            request.setTag(TAG_REGISTER);
            request.execute();
        }

    }

    /**
     * The reset flow sends the trimmed account inside a JSON body {"account": ...} rather than as
     * the account argument.
     */
    private void getVerifyCodeToFindPassword() {
        String account = accountET.getText().toString().trim();
        JSONObject js = new JSONObject();
        try {
            js.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The overlay is shown before execute; only onRequestCompleted2 hides it again.
        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, FORGET_PASSWORD, "", "", js.toString());
        request.setTag(TAG_FORGET_PASSWORD);

        request.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn:
                UIHelper.hideSoftKeyboard(EmailSendActivity.this);
                String email = accountET.getText().toString().trim();
                if (isEmail(email)) {
                    // The length limit applies to the trimmed address: 32 characters are sent, 33
                    // only show the toast.
                    if (email.length() <= 32) {
                        // Only mMode 1 registers; every other mode requests a password reset.
                        if (mMode == 1) {
                            getVerifyCodeToRegister();
                        } else {
                            getVerifyCodeToFindPassword();
                        }
                    } else {
                        Toast.makeText(EmailSendActivity.this,
                                getString(R.string.email_more_than_32_character),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(EmailSendActivity.this, getString(R.string.email_format_err),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.login_nowTV:
                UIHelper.hideSoftKeyboard(EmailSendActivity.this);
                // Finishing returns to whichever activity started this one.
                finish();
                break;
            case R.id.frag_btn_return:
                UIHelper.hideSoftKeyboard(EmailSendActivity.this);
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showLoginFragment() {
        Intent intent = new Intent(this, com.ellavo.cosylin.MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart ");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name must match the one in onPause for the analytics library to pair start and
        // end.
        MobclickAgent.onPageStart("SendEmailForRegisterOrFindPassword_Page");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SendEmailForRegisterOrFindPassword_Page");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    private void showClauseWebView() {
        // Each tap builds a new dialog and WebView that load the bundled asset page.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        WebView wv = new WebView(this);
        wv.loadUrl(URL_CLAUSE);
        alert.setView(wv);
        AlertDialog alertDialog = alert.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.inoroutstyle);
        }
        alertDialog.show();
    }

    private void showAgreementWebView() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        WebView wv = new WebView(this);
        wv.loadUrl(URL_AGREEMENT);
        alert.setView(wv);
        AlertDialog alertDialog = alert.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.inoroutstyle);
        }
        alertDialog.show();
    }

    private void showForgetPasswordActivity(String email) {
        // The reset flow leads to the same next screen; the forwarded mode tells that screen which
        // flow it serves.
        showRegisterSendSecurityCodeActivity(email);
    }

    /**
     * Forwards the mode, the trimmed typed account and the email returned by the server. Finishing
     * here keeps Back from returning to this screen.
     */
    private void showRegisterSendSecurityCodeActivity(String email) {
        String account = accountET.getText().toString().trim();
        Intent intent = new Intent(this, SendVerifyCodeActivity.class);
        intent.putExtra("tag", mMode);
        intent.putExtra("account", account);
        Log.e(TAG, "showRegisterSendSecurityCodeActivity email is : " + email);
        intent.putExtra("email", email);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestCompleted2(ServerRequest r, boolean success, ServerError error, String headers, String respBody) {
        // runOnUiThread runs the task at once on the UI thread or posts it there otherwise, so the
        // overlay is hidden whichever thread reports the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressForm.setVisibility(View.GONE);
            }
        });
        // Failures are only logged. The user stays on this screen with the overlay hidden and the
        // button state unchanged.
        if (error != null) {
            String errorStr = ServerError.getErrString(error.getCode());
            Log.e(TAG, "onRequestCompleted2: error " + errorStr);
            Log.e(TAG, "onRequestCompleted2: error " + error.getCode());
        }
        Log.e(TAG, "onRequestCompleted2: respBody " + respBody);
        Log.e(TAG, "onRequestCompleted2: success " + success);
        Log.e(TAG, "onRequestCompleted2: headers " + headers);

        String visitorID = CosyLinApp.getVisitorID();
        // The formatted time is passed as a value of the registration analytics event.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        if (success) {
            // The server returns the email address in the headers argument
            String email = headers;
            Log.e(TAG, "email is : " + email);
            switch (r.tag()) {
                case TAG_REGISTER:
                    // An empty visitor id is turned into null before it reaches the event helper.
                    if (visitorID == null || visitorID.equals("")) {
                        visitorID = null;
                    }
                    UmengEventHelper event = new UmengEventHelper();
                    event.setUmengEventForValue("TriggerRegister", null, time, visitorID, this);
                    event.setUmengEvent("InputEmail", null, this);
                    showRegisterSendSecurityCodeActivity(email);
                    break;
                case TAG_FORGET_PASSWORD:
                    // A reset proceeds only when the server returned a non-empty address;
                    // registration proceeds regardless.
                    if (email != null && !email.equals("")) {
                        showForgetPasswordActivity(email);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
