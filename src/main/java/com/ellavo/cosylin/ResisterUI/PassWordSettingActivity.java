/*
 * Collects a new password for the account passed in the "account" extra and then registers it
 * (mode 1 from the "tag" extra) or resets its password (any other mode, including the -1 default).
 * The confirm click checks the length and character rules, then register or findPassword builds a
 * JSON body and sends a ServerRequest tagged TAG_REGISTER or TAG_RESET_PASSWORD. The reply arrives
 * in onRequestCompleted2, which hides the progress overlay and, on success, branches on the tag to
 * write login data to the "LOGIN" preferences and close the screen. The password field value is
 * captured at send time and reused when the reply is handled.
 */
package com.ellavo.cosylin.ResisterUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.ConfirmCallback;
import com.ellavo.cosylin.Interface.OnActivityInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;
import com.ellavo.cosylin.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PassWordSettingActivity extends BaseActivity implements
        View.OnClickListener, ServerRequest.IServerRequestListener2{

    /**
     * Set on each outgoing request and read back through r.tag() in onRequestCompleted2 to tell
     * which call finished, so the case labels there must keep these exact values.
     */
    private static final String TAG_REGISTER = "TAG_REGISTER";
    private static final String TAG_RESET_PASSWORD = "TAG_RESET_PASSWORD";

    /**
     * Endpoint paths given to ServerRequest.newAuthorizeRequest by register and findPassword.
     */
    public static final String PATH_REGISTER = "/resRegister";
    public static final String PATH_RESET_PASSWORD = "/resetpassword";


    private Button registerBtn;
    private OnActivityInteractionListener mListener;
    private TextView titleTV;
    private String account;
    /**
     * Read from the "tag" extra; 1 selects the register path and title, every other value selects
     * password reset.
     */
    private int mode;
    private EditText passwordET;
    /**
     * Filled from the field when a request is sent and saved by saveLoginData once registration
     * succeeds.
     */
    private String password;
    private View mProgressForm;
    private ImageButton returnBtn;
    private Button getVerifyBrn;
    private String uniqueId;
    private String tk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the library's automatic per-activity duration tracking; this screen reports
        // itself through the named page calls in onResume and onPause instead.
        MobclickAgent.openActivityDurationTrack(false);
        Intent intent = getIntent();
        account=intent.getStringExtra("account");
        // Defaults to -1 when the extra is absent, which follows the password-reset path.
        mode = intent.getIntExtra("tag",-1);
        setContentView(R.layout.activity_register_set_password);
        // initView looks views up in this layout, so it has to run after setContentView.
        initView();

    }


    private void initView() {
        titleTV = (TextView) this.findViewById(R.id.title_set_password);
        passwordET = (EditText) this.findViewById(R.id.password_text);
        returnBtn = (ImageButton) this.findViewById(R.id.frag_setpassword_btn_return);
        returnBtn.setOnClickListener(this);


        registerBtn = (Button) this.findViewById(R.id.confirm_btn);
        registerBtn.setOnClickListener(this);
        ToggleButton passwordVisible = (ToggleButton)findViewById(R.id.register_set_pwd_visible);
        passwordVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes the checked state and the field to AppUtils.showOrHintPassword to switch
                // how the password text is displayed.
                AppUtils.showOrHintPassword(isChecked,passwordET);
            }
        });
        final Button oneKeyDeletePwd = (Button)this.findViewById(R.id.register_set_pwd_delete);
        oneKeyDeletePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordET.setText("");
            }
        });
        // Keeps the one-key delete button visible only while the field holds text: typing "a" into
        // an empty field shows it and clearing the field hides it; each callback rereads the
        // field's current text rather than the arguments.
        passwordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(passwordET.getText().toString().equals("")){
                    oneKeyDeletePwd.setVisibility(View.GONE);
                }else {
                    oneKeyDeletePwd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(passwordET.getText().toString().equals("")){
                    oneKeyDeletePwd.setVisibility(View.GONE);
                }else {
                    oneKeyDeletePwd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(passwordET.getText().toString().equals("")){
                    oneKeyDeletePwd.setVisibility(View.GONE);
                }else {
                    oneKeyDeletePwd.setVisibility(View.VISIBLE);
                }
            }
        });
        mProgressForm = this.findViewById(R.id.common_progress_form);
        // Clickable and focusable so that, while visible during a request, the overlay takes
        // touches instead of the widgets under it.
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        if (mode == 1) {
            titleTV.setText(R.string.Registered_account);
        } else {
            titleTV.setText(R.string.Retrieve_password);
        }
    }

    /**
     * True for counts of 6 or more: 5 gives false, 6 gives true.
     */
    public static boolean isLengthEnough(int k){
        boolean is;
        if (k>=6){
            is = true;
        }else {
            is = false;
        }

        return is;
    }

    /**
     * Enables or disables the confirm button and switches its background between the green and
     * gray shapes.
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
    /**
     * matches() needs the whole text to fit a run of ASCII letters and digits, so one other
     * character makes this true: "abc123" gives false, "abc12_" gives true. Empty text would give
     * false, but onClick only calls this after the length check.
     */
    private boolean hasSpecialCharacters() {
        String txt = passwordET.getText().toString();
        Pattern p = Pattern.compile("[0-9a-zA-Z]*");

        Matcher m = p.matcher(txt);

        return !m.matches();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.frag_setpassword_btn_return:
                onBackPressed();
                break;

            case R.id.confirm_btn:
                // Any length outside 6 to 20 shows the same password_require toast: 5 characters
                // fail here, 21 fail on the next branch, and 6 to 20 go on to the character check.
                if(passwordET.getText().toString().length() < 6) {
                    //密码需要在6-20位之间
                    Toast.makeText(this, getString(R.string.password_require), Toast.LENGTH_LONG).show();
                }else if(passwordET.getText().toString().length() > 20){
                    Toast.makeText(this, getString(R.string.password_require), Toast.LENGTH_LONG).show();
                }else {
                    UIHelper.hideSoftKeyboard(this);
                    if(hasSpecialCharacters()){
                        Toast.makeText(this, R.string.HAS_SPECIAL_CHARACTERS, Toast.LENGTH_LONG).show();
                    }else {
                        // mode 1 registers; any other mode resets the password.
                        if (mode == 1) {
                            register();
                        } else {
                            findPassword();
                        }
                    }

                }
                break;


            default:
                break;
        }
    }

    /**
     * Back never closes the screen directly: only the dialog's onYes finishes it through
     * backToLoginFragment, while onNo leaves the screen as it is.
     */
    @Override
    public void onBackPressed()
    {
        UIHelper.hideSoftKeyboard(this);
        UIHelper.showTipsDialog(PassWordSettingActivity.this, new ConfirmCallback() {
            @Override
            public void onYes() {
                backToLoginFragment();
            }

            @Override
            public void onNo() {
            }
        });

    }

    public void backToLoginFragment() {
        finish();
    }


    /**
     * Puts the account and new password only in the JSON body and passes empty credential
     * arguments. A JSONException from put is only printed, so the request is still sent with
     * whatever was added.
     */
    private void findPassword() {
        password = passwordET.getText().toString();

        JSONObject js = new JSONObject();
        try {
            js.put("account", account);
            js.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("findPassword", "findPassword: ");
        // The overlay stays up until onRequestCompleted2 hides it.
        mProgressForm.setVisibility(View.VISIBLE);
        ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_RESET_PASSWORD, "", "", js.toString());
        request.setTag(TAG_RESET_PASSWORD);
        request.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("PassWordSettingActivity", "onStart: ");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("VerifyCodeActivity", "onRestart");

    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PassWordSet_Page");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PassWordSet_Page");
        MobclickAgent.onPause(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.e("PassWordSettingActivity", "onStop");
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("PassWordSettingActivity", "onDestroy: ");
    }



    /**
     * Sends nothing for an empty password, which onClick's length check already rules out. The
     * account and password go both as credential arguments and in the body, with OS, app version
     * code and name and the device token beside them.
     */
    private void register(){
        password = passwordET.getText().toString();

        if (!password.equals("")) {

            JSONObject js = new JSONObject();
            try {
                js.put("account", account);
                js.put("password", password);
                js.put("OS", CosyLinApp.getAndroidVer());
                js.put("AppVersionCode", CosyLinApp.getAppVersionCode());
                js.put("AppVersion", CosyLinApp.getAppVer());
                js.put("DevToken",CosyLinApp.getDeviceToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences share = this.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
            // The stored visitor ID, or "" if none is saved, is sent in the "visitorAccount"
            // header.
            String visitorID = share.getString("VisitorID" ,"");
            mProgressForm.setVisibility(View.VISIBLE);

            // The field stays locked while the request runs; onRequestCompleted2 unlocks it.
            passwordET.setFocusable(false);
            passwordET.setEnabled(false);
            ServerRequest request = ServerRequest.newAuthorizeRequest(this, PATH_REGISTER, account, password, js.toString());
            request.setExtHeader("visitorAccount",visitorID);
            request.setTag(TAG_REGISTER);
            request.execute();


        }

    }

    @Override
    public void onRequestCompleted2(ServerRequest r,boolean success, ServerError error, String headers, String respBody) {

        // Posted with runOnUiThread so these view changes run on the main thread; they run on both
        // success and failure, so a failed request only leaves the screen ready for another try.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressForm.setVisibility(View.GONE);
                passwordET.setFocusable(true);
                passwordET.setEnabled(true);

            }
        });
        // Failures are only logged; no message is shown and the screen stays open.
        if (error != null) {
            String errorStr = ServerError.getErrString(error.getCode());
            Log.e("PassWordSettingActivity", "onRequestCompleted2: error " + errorStr);
            Log.e("PassWordSettingActivity", "onRequestCompleted2: error " + error.getCode());
        }
        Log.e("PassWordSettingActivity", "onRequestCompleted2: respBody "+ respBody );
        Log.e("PassWordSettingActivity", "onRequestCompleted2: success "+ success );
        String visitorID = CosyLinApp.getVisitorID();
        // Timestamp text for the RegisterSuccess event, with date and time separated by three
        // spaces.
        SimpleDateFormat formatter= new SimpleDateFormat ("yyyy-MM-dd   HH:mm:ss");
        Date curDate=new Date(System.currentTimeMillis());//获取当前时间
        String time=formatter.format(curDate);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (success) {

            switch (r.tag()) {
                case TAG_REGISTER:
                    // An empty stored visitor ID is passed on to the event as null.
                    if (visitorID == null||visitorID.equals("")){
                        visitorID = null;
                    }
                    UmengEventHelper event = new UmengEventHelper();

                    event.setUmengEventForValue("RegisterSuccess",null ,time, visitorID, PassWordSettingActivity.this);
                    event.setUmengEvent("InputPassword" ,null, PassWordSettingActivity.this);
                    Toast.makeText(this, getString(R.string.Registration_is_successful), Toast.LENGTH_LONG).show();
                    // Stores the credentials that were just sent, with AutoLogin false, before
                    // leaving.
                    saveLoginData(account, password);
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    break;
                case TAG_RESET_PASSWORD:
                    Toast.makeText(this, getString(R.string.Your_password_has_been_updated), Toast.LENGTH_LONG).show();
                    // After a reset the account is kept, the stored password is blanked and
                    // AutoLogin is set true.
                    saveLoginDataForResetPassword(account, "");
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

            }
        }


    }


    /**
     * Writes the same "LOGIN" keys as saveLoginData but leaves VisitorID unchanged.
     */
    private void saveLoginDataForResetPassword(String account,String password) {
        SharedPreferences share = this.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("Account", account);
        edit.putString("Password", password);
        edit.putBoolean("AutoLogin", true);
        edit.apply();
    }

    /**
     * Clears the visitor state and stores the new credentials in the "LOGIN" preferences with
     * AutoLogin false; the first-visitor flag lives in "APP_FIRST_TIME_START", where MainFragment
     * reads it.
     */
    private void saveLoginData(String account, String password) {

        SharedPreferences share = this.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("VisitorID", "");
        // This flag is written through its own editor and applied at once, separately from the
        // "LOGIN" edits applied below.
        getSharedPreferences("APP_FIRST_TIME_START", Context.MODE_PRIVATE).edit().putBoolean("isFistTimeUseVisitor", false).apply();
        edit.putString("Account", account);
        edit.putString("Password", password);
        edit.putBoolean("AutoLogin", false);
        edit.apply();
    }

    /**
     * Static helper that installs a punctuation-blocking filter; setFilters replaces any filters
     * the EditText already had, such as a length limit.
     */
    public static void setEditTextInhibitInputSpeChat(EditText editText) {

        InputFilter filter = new InputFilter() {

            @Override

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Character class of ASCII and full-width punctuation marks and the space
                // character.
                String speChat="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";

                Pattern pattern = Pattern.compile(speChat);

                Matcher matcher = pattern.matcher(source.toString());

                // find() searches the whole inserted chunk, so one match drops all of it: pasting
                // "ab#c" inserts nothing while "abc" goes in. Returning null keeps the input as
                // typed.
                if (matcher.find())

                    return "";

                else

                    return null;

            }

        };

        editText.setFilters(new InputFilter[]{filter});

    }


}
