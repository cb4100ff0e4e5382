/*
 * Middle step of the register and password-reset flow: shows the target address, asks the server
 * to send a verification code, checks the code the user types, and on success opens
 * PassWordSettingActivity. The mode from the "tag" extra (1 registers, other values reset) picks
 * the title, the address shown and the endpoint used to request a code. Each request carries a tag
 * that onRequestCompleted2 branches on: TAG_VERIFY restarts the resend countdown and
 * TAG_VERIFICATION passes the mode and account on to the password screen. The countdown held in
 * myCountDownTimer keeps the resend control unclickable for 60 seconds at a time.
 */
package com.ellavo.cosylin.ResisterUI;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.ConfirmCallback;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVerifyCodeActivity extends BaseActivity implements View.OnClickListener,
    ServerRequest.IServerRequestListener2 {


    /**
     * Tags read back in onRequestCompleted2; both code-request paths share TAG_VERIFY so their
     * success handling is the same.
     */
    private static final String TAG_VERIFY = "TAG_VERIFY";
    private static final String TAG_SETTING_EMAIL = "TAG_SETTING_EMAIL";
    private static final String TAG_VERIFICATION = "TAG_VERIFICATION";

    private static final String PATH_VERIFY = "/getVerify";
    private static final String PATH_SETTING_ACCOUNT = "/setAccount";
    private static final String PATH_VERIFICATION = "/verification";
    private static final String TAG = "SendVerifyCodeActivity";
    private static final String FORGET_PASSWORD = "/forgetpassword";
    private static final String PATH_RESET_PASSWORD = "/resetpassword";


    private EditText verifyCodeET;
    private TextView emailTV;
    private TextView titleTV;
    private Button registerBtn;
    private String email;
    private TextView getVerifyTv;
    private ImageButton btnReturn;
    private EditText passwordET;
    private View mProgressForm;
    /**
     * Read from the "tag" extra, -1 when absent; forwarded unchanged to PassWordSettingActivity.
     */
    private int mMode;
    private String account;
    private TextView tipsTV;
    /**
     * The current resend countdown; replaced by a new timer each time a code request succeeds and
     * cancelled in onDestroy.
     */
    private CountDownTimer myCountDownTimer;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.openActivityDurationTrack(false);

        Intent intent = getIntent();
        mMode = intent.getIntExtra("tag", -1);
        account = intent.getStringExtra("account") ;

        email = intent.getStringExtra("email");

        setContentView(R.layout.activity_register_set_verify_code);
        initView();
    }

    private void initView() {
        tipsTV = (TextView) this.findViewById(R.id.hint_news);
        verifyCodeET = (EditText) this.findViewById(R.id.textView_verify_code);
        emailTV = (TextView) this.findViewById(R.id.email_text_verify_code);
        // Mode 2 shows the email extra and other modes show the account; this displayed text is
        // what getVerifyCodeToRegister and sendVerifyCode send as the account.
        if (mMode == 2) {
            Log.e(TAG, "initView: " + email);
            emailTV.setText(email);
        }else {
            emailTV.setText(account);
        }
        btnReturn = (ImageButton) this.findViewById(R.id.frag_about_btn_return);
        btnReturn.setOnClickListener(this);
        titleTV = (TextView) this.findViewById(R.id.email_title1);

        getVerifyTv = (TextView) this.findViewById(R.id.get_verify_code_btn);
        getVerifyTv.setOnClickListener(this);
        registerBtn = (Button) this.findViewById(R.id.verify_code_next_btn);
        registerBtn.setOnClickListener(this);
        // The next button starts disabled and is only enabled by the watcher below once a code is
        // typed.
        setClickable(false);
        mProgressForm = this.findViewById(R.id.common_progress_form);
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        verifyCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // One typed character enables the button and clearing the field disables it again.
                if (isVerifyCodeEntered(verifyCodeET.getText().toString().length())) {
                    setClickable(true);
                }else {
                    setClickable(false);
                }
            }

            @Override

            public void afterTextChanged(Editable s) {
                if (isVerifyCodeEntered(verifyCodeET.getText().toString().length())) {
                    setClickable(true);
                }else {
                    setClickable(false);
                }

            }
        });


        if (mMode == 1) {
            titleTV.setText(R.string.Registered_account);

        } else {
            titleTV.setText(R.string.Retrieve_password);

        }

        //计时器
        myCountDownTimer= new CountDownTimer(60000,1000){
            // Runs 60,000 ms in 1,000 ms ticks; each tick shows the resend label followed by the
            // whole seconds left, e.g. 45,300 ms shows 45, and keeps the control unclickable.
            @Override
            public void onTick(long millisUntilFinished){
                getVerifyTv.setText(getString(R.string.resend)+(millisUntilFinished / 1000));
                getVerifyTv.setClickable(false);
            }
            @Override
            public void onFinish(){
                // At the end the label and clickability come back and the tips hint is shown.
                getVerifyTv.setText(R.string.Verification_code);
                getVerifyTv.setClickable(true);
                tipsTV.setVisibility(View.VISIBLE);
            }
        };
        // Starts as soon as the screen opens, so resending is locked for the first minute even
        // before any request from this screen.
        myCountDownTimer.start();
    }
    /**
     * True for lengths of 1 or more; only 0 gives false.
     */
    public static boolean isVerifyCodeEntered( int k){
        boolean is;
        if (k >= 1){
            is = true;
        }else {
            is = false;
        }

        return is;
    }

    /**
     * Enables or disables the next button and switches its background between the green and gray
     * shapes.
     */
    private void setClickable(boolean clickable){
        if(clickable){
            registerBtn.setEnabled(true);
            registerBtn.setBackgroundResource(R.drawable.shape_btn_green);
        }else {
            registerBtn.setEnabled(false);
            registerBtn.setBackgroundResource(R.drawable.shape_btn_gray);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.frag_about_btn_return:
                onBackPressed();
                break;

            case R.id.get_verify_code_btn:
                if (mMode ==1){
                    // The register path records an analytics event before asking for the code.
                    new UmengEventHelper().setUmengEvent("InputSecurityCode", null  ,SendVerifyCodeActivity.this);
                    getVerifyCodeToRegister();
                }else {
                    getVerifyCodeToFindPassword();
                }

                break;
            case R.id.verify_code_next_btn:
                UIHelper.hideSoftKeyboard(this);
                sendVerifyCode();
                break;

            default:
                break;
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        Log.e("VerifyCodeActivity", "onStart: ");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("VerifyCodeActivity", "onRestart");

    }
    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("SendVerifyCodeForRegister_Page");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SendVerifyCodeForRegister_Page");
        MobclickAgent.onPause(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.e("VerifyCodeActivity", "onStop");
    }



    @Override
    protected void onDestroy() {
        // Cancelled before super so no further ticks update the views of a destroyed screen.
        myCountDownTimer.cancel();
        super.onDestroy();
        Log.e("VerifyCodeActivity", "onDestroy: ");
    }

    /**
     * Back shows a cancel-confirmation dialog and only its onYes finishes the screen.
     */
    @Override
    public void onBackPressed() {
        UIHelper.hideSoftKeyboard(this);
        UIHelper.showTipsDialog(this, getResources().getString(R.string.dialog_content_cancel), new ConfirmCallback() {
            @Override
            public void onYes() {
                finish();
            }

            @Override
            public void onNo() {
            }
        });
    }
    public void backToLoginFragment() {
        finish();
    }



    private void getVerifyCodeToRegister() {

        // Reads the displayed text, which in mode 1, the only mode that calls this, is the
        // account; it is the credential, with an empty password and no body.
        String account = emailTV.getText().toString();

        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_VERIFY, account, "", "");
        request.setTag(TAG_VERIFY);
        request.execute();
    }

    public void getVerifyCodeToFindPassword() {
        mProgressForm.setVisibility(View.VISIBLE);
        JSONObject js = new JSONObject();
        try {
            js.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reset path puts the account in the JSON body and leaves the credential arguments
        // empty.
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, FORGET_PASSWORD, "", "", js.toString());
        request.setTag(TAG_VERIFY);
        request.execute();
    }


    private void sendVerifyCode(){
        Log.e("sendVerifyCode", "sendVerifyCode  :");
        Log.e("sendVerifyCode", "sendVerifyCode  :" +mProgressForm );
        // The displayed address is the account and the typed code is both the credential password
        // and the "verify" header.
        String account = emailTV.getText().toString();
        String verify = verifyCodeET.getText().toString();

        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_VERIFICATION, account, verify,"");
        request.setExtHeader("verify",verify);
        request.setTag(TAG_VERIFICATION);
        request.execute();
    }


    /**
     * Hands the same mode and account to the password screen and finishes this one so it is not
     * left on the back stack.
     */
    private void showSetPassWordActivity() {

        Intent intent = new Intent(this, PassWordSettingActivity.class);

        intent.putExtra("tag",mMode);
        intent.putExtra("account" ,account);
        startActivity(intent);
        finish();
    }



    @Override
    public void onRequestCompleted2(ServerRequest r,boolean success, ServerError error, String headers, String respBody) {

        // Hides the overlay on the main thread for success and failure alike; failures are only
        // logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressForm.setVisibility(View.GONE);

            }
        });
        if (error != null) {
            String errorStr = ServerError.getErrString(error.getCode());
            Log.e(TAG, "onRequestCompleted2: error " + errorStr);
            Log.e(TAG, "onRequestCompleted2: error " + error.getCode());
        }
        Log.e(TAG, "onRequestCompleted2: respBody "+ respBody );
        Log.e(TAG, "onRequestCompleted2: success "+ success );

        if (success) {

            Log.e("", "r.tag() is  "+ r.tag() );
            // The tag is turned into text with String.valueOf before it is matched against the
            // String case labels.
            switch (String.valueOf(r.tag())) {
                case TAG_VERIFY:

                    // A successful code request starts a new 60-second countdown; its onFinish
                    // restores the label and clickability but leaves tipsTV as it is.
                    myCountDownTimer= new CountDownTimer(60000,1000){
                        @Override
                        public void onTick(long millisUntilFinished){
                            getVerifyTv.setText(getString(R.string.resend)+(millisUntilFinished / 1000));
                            getVerifyTv.setClickable(false);
                        }
                        @Override
                        public void onFinish(){
                            getVerifyTv.setText(R.string.verification_code);
                            getVerifyTv.setClickable(true);
                        }
                    };
                    myCountDownTimer.start();
                    break;


                case TAG_VERIFICATION:

                    // The server accepted the code, so the flow moves on to setting the password.
                    showSetPassWordActivity();
                    break;
            }
        }

    }
}
