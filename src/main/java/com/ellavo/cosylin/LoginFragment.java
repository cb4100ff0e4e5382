/*
 * Runs the login screen: an account/password form, a visitor-login button, and links to sign-up
 * and password recovery. Saved credentials and flags live in the "LOGIN" SharedPreferences file.
 * newInstance reads them before the view exists, and onStart reads them again and may log in
 * automatically, either as a visitor or with the account. Each login sends a tagged ServerRequest.
 * onRequestCompleted routes the response by tag to a handler that saves the returned data, passes
 * a Uri to the host listener and tells MainActivity to move on. The fields mAccount, mPassword and
 * isVisitor carry state between the form, the request and the save steps.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.ConfirmCallback;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.ResisterUI.EmailSendActivity;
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
 * Login form fragment that handles its own clicks, the show-password toggle, back presses while
 * visible, and the results of the requests it starts; its host activity must be a MainActivity
 * that also implements OnFragmentInteractionListener.
 */
public class LoginFragment extends ServerRequest.ServerRequestFragment
        implements View.OnClickListener , ServerRequest.IServerRequestListener,
        CompoundButton.OnCheckedChangeListener,OnBackPressedListener{

    private final String TAG =LoginFragment.class.getSimpleName();

    private final String GUIDE_TAB = "GUIDE_TAB";

    private final String IS_SHOW_GUIDE = "IS_SHOW_GUIDE";


    /**
     * Name of the SharedPreferences file that every read and write in this class uses, so all
     * login keys below share one store.
     */
    public static final String LOGIN_DATA_CATALOG = "LOGIN";
    public static final String  KEY_ACCOUNT= "Account";
    public static final String KEY_ACCOUNT_VISITOR = "VisitorID";
    public static final String KEY_PASSWORD = "Password";
    public static final String KEY_PASSWORD_VISITOR = "Password_Visitor";
    public static final String KEY_AUTO_LOGIN = "AutoLogin";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_UNIQUEID = "Uniqueid";
    public static final String KEY_IS_VISITOR = "IsVisitor";
    /**
     * One-shot flag: loadLoginData reads it and writes it back as false, so the "logged in on
     * another phone" dialog appears at most once per stored true.
     */
    public static final String KEY_DIALOG = "showDialog";

    public static final String KEY_REMEMBER_PASSWORD = "RememberPassword";
    /**
     * Missing means true, so a fresh install asks for visitor confirmation; saveVisitorConfirmed
     * stores false after the user says yes.
     */
    public static final String KEY_VISIT_CONFIRM = "VisitConfirm";

    /**
     * These paths go to the request builders and also become the path of the Uri handed to the
     * listener, so the listener can tell account and visitor logins apart.
     */
    public static final String PATH_LOGIN = "/login";
    public static final String PATH_VISITOR_LOGIN = "/loginVisitor";

    /**
     * Request tags, set before execute and matched in onRequestCompleted to choose the result
     * handler.
     */
    private static final String TAG_ACCOUNT_LOGIN = "TAG_ACCOUNT_LOGIN";
    private static final String TAG_VISITOR_LOGIN = "TAG_VISITOR_LOGIN";
    private static final String TAG_GET_VERSION_NEW = "TAG_GET_VERSION_NEW";
    public static final String TAG_EMAIL = "TAG_EMAIL";

    /**
     * Keys read from the login response JSON; ID is also reused as the query parameter name in the
     * listener Uri.
     */
    public static final String ID = "id";
    public static final String EMAIL = "email";
    public static final String  TK = "tk";

    /**
     * Last credentials loaded from preferences or typed into the form; saveLoginData persists
     * them, and mAccount is also the preference key for the per-account email prompt flag.
     */
    private String mAccount ;
    private String mPassword;
    /**
     * Stored visitor id sent by runOnVisitorMode; it is replaced by the account the server returns
     * after a visitor login succeeds.
     */
    private String visitorID;
    private boolean isVisitor;
    /**
     * Set in onAttach from the package info and shown in the version label.
     */
    private String versionName;
    private int versionCodeNew;

    /**
     * Host callback held between onAttach and onDetach; while it is null, onRequestCompleted drops
     * responses.
     */
    private OnFragmentInteractionListener mListener;
    private EditText mAccountView;
    private EditText mPasswordView;
    private Button btnLogin;
    private View mLoginForm;
    private View mProgressForm;
    private boolean mShowDialog;
    private boolean mAutoLogin;
    private TextView versionView;
    private Button deletePassword;
    private Button deleteAccount;
    Uri uri;

    /**
     * Optional response key; when present, its value is passed to Module.saveMinSupportDate.
     */
    public static final String MODULES_MIN_SUPPORT = "modules_min_support";

    /**
     * Loads the preferences before the fragment is attached, so mShowDialog already holds the
     * one-shot value when onCreateView decides whether to show the dialog.
     */
    public static LoginFragment newInstance(Activity context) {
        LoginFragment fragment = new LoginFragment();
        fragment.loadLoginData(context);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the stored values, then clears KEY_DIALOG asynchronously with apply, so a later call
     * or onStart sees false even if the dialog flag was true here.
     */
    private void loadLoginData(Activity context) {
        SharedPreferences share = context.getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        mAccount = share.getString(KEY_ACCOUNT,"");
        visitorID =share.getString(KEY_ACCOUNT_VISITOR, "");
        mPassword = share.getString(KEY_PASSWORD,"");
        mShowDialog = share.getBoolean(KEY_DIALOG,false);
        mAutoLogin = share.getBoolean(KEY_AUTO_LOGIN , false);

        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(KEY_DIALOG , false);
        edit.apply();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        ((MainActivity)getActivity()).getSupportActionBar().hide();

        btnLogin = (Button) v.findViewById(R.id.frag_login_btn_login);
        btnLogin.setOnClickListener(this);

        deletePassword = (Button)v.findViewById(R.id.delete_password);
        deletePassword.setOnClickListener(this);

        deleteAccount =(Button)v.findViewById(R.id.delete_account);
        deleteAccount.setOnClickListener(this);

        TextView forgetPasswordView = (TextView)v.findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(this);

        mLoginForm = v.findViewById(R.id.frag_login_login_form);
        mProgressForm = v.findViewById(R.id.common_progress_form);

        mAccountView = (EditText)v.findViewById(R.id.frag_login_account);
        // The same listener watches both fields, so a change to either one re-evaluates the clear
        // buttons and the login button together.
        mAccountView.addTextChangedListener(mEmptyTextChangedListener);

        mPasswordView = (EditText)v.findViewById(R.id.frag_login_password);
        mPasswordView.addTextChangedListener(mEmptyTextChangedListener);

        ToggleButton toggleButton = (ToggleButton)v.findViewById(R.id.frag_login_show_password);
        toggleButton.setOnCheckedChangeListener(this);


        versionView = (TextView)v.findViewById(R.id.frag_login_version);
        // onAttach runs before onCreateView, so versionName is normally set here and the label
        // reads "(ver:" plus the name plus ")".
        versionView.setText("(ver:" + versionName + ")");

        // mShowDialog comes from newInstance's read of the one-shot flag.
        if(mShowDialog){
            showLogoutDialog();
        }

        Button visitor = (Button)v.findViewById(R.id.textView_visitor);
        visitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first visitor tap asks for confirmation; answering yes stores that fact, so
                // later taps go straight to the visitor login. Answering no leaves the form as it
                // is.
                if(isVisitorConfirmNeeded()){
                    UIHelper.showVisitorConfirmDialog(getActivity(),new ConfirmCallback() {
                        @Override
                        public void onYes() {
                            saveVisitorConfirmed();
                            runOnVisitorMode();
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }else {
                    runOnVisitorMode();
                }

            }
        });

        // Sign-up, like the other form buttons, goes through this fragment's onClick switch.
        Button signUp = (Button)v.findViewById(R.id.textView_sign_up);
        signUp.setOnClickListener(this);


        // Registers this fragment with MainActivity so its onBack runs while the login screen is
        // shown.
        setBackListener(this);
        return  v;
    }

    /**
     * Created as a field initializer, so it exists before onCreateView attaches it to the fields.
     * onYes recomputes the button states from both fields; onNo hides both clear buttons and
     * disables login at once.
     */
    EmptyTextChangedListener mEmptyTextChangedListener = new EmptyTextChangedListener(
            new Callbacks.EmptyCallback<CharSequence>() {
                @Override
                public void onYes(CharSequence charSequence) {
                    checkSubmitEnabled();
                }

                @Override
                public void onNo(CharSequence charSequence) {
                    deleteAccount.setVisibility(View.GONE);
                    deletePassword.setVisibility(View.GONE);
                    btnLogin.setEnabled(false);
                }
            });
    /**
     * Shows each clear button only when its own field has text, and enables login only when both
     * are non-empty. For example, account "a" with an empty password gives deleteAccount VISIBLE,
     * deletePassword GONE and the button disabled.
     */
    private void checkSubmitEnabled() {
        boolean pwdEmpty = TextUtils.isEmpty(mPasswordView.getText().toString());
        if(pwdEmpty){
            deletePassword.setVisibility(View.GONE);
        }else{
            deletePassword.setVisibility(View.VISIBLE);
        }
        boolean accountEmpty = TextUtils.isEmpty(mAccountView.getText().toString());
        if(accountEmpty){
            deleteAccount.setVisibility(View.GONE);
        }else {
            deleteAccount.setVisibility(View.VISIBLE);
        }

        if((pwdEmpty || accountEmpty )){
            btnLogin.setEnabled(false);
        }else{
            btnLogin.setEnabled(true);
        }
    }

    /**
     * Returns true until saveVisitorConfirmed has stored false.
     */
    private boolean isVisitorConfirmNeeded() {
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        return share.getBoolean(KEY_VISIT_CONFIRM,true);
    }

    private void saveVisitorConfirmed() {
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(KEY_VISIT_CONFIRM,false);
        edit.apply();
    }

    /**
     * Informational dialog with a single confirm button that only dismisses it.
     */
    private void showLogoutDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.account_login_in_another_phone));
        builder.setTitle(getActivity().getString(R.string.alert));
        builder.setPositiveButton(getActivity().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * When the fragment is shown again through a hide/show transaction, it re-hides the tab bar
     * and takes back-press handling back. When it is hidden, the handler is cleared, so back
     * presses elsewhere do not reach onBack, which finishes the activity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden){
            hideTab();
            setBackListener(this);
        }  else{
            setBackListener(null);
        }
    }

    /**
     * Reloads the preferences on every start because a login or logout elsewhere may have changed
     * them. It refills the form and, when auto-login is on, repeats the login kind that was saved
     * last.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart" );
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        mAccount = share.getString(KEY_ACCOUNT,"");
        visitorID =share.getString(KEY_ACCOUNT_VISITOR, "");
        mPassword = share.getString(KEY_PASSWORD,"");
        mShowDialog = share.getBoolean(KEY_DIALOG,false);
        mAutoLogin = share.getBoolean(KEY_AUTO_LOGIN , false);
        isVisitor = share.getBoolean(KEY_IS_VISITOR, false);

        if(mAccount!=null){
            mAccountView.setText(mAccount);
        }
        if(mPassword!=null){
            mPasswordView.setText(mPassword);
        }

        // IsVisitor tells which login came last, so only that one runs again.
        if(! visitorID.equals("") && visitorID != null && isVisitor && mAutoLogin){
            // Example: a stored visitorID, IsVisitor true and AutoLogin true run the visitor
            // login. With IsVisitor false, a stored account and password run attemptLogin instead.
            // With AutoLogin false, neither runs.
            runOnVisitorMode();

        } else if(!TextUtils.isEmpty(mAccount) && !TextUtils.isEmpty(mPassword) && mAutoLogin) {
            attemptLogin();
        }

        // The tab bar is only hidden when this fragment is the visible one.
        if(isVisible()){
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: " );

        // Paired with onPageEnd in onPause, so MobclickAgent measures time spent on "LoginPage"
        // between resume and pause.
        MobclickAgent.onPageStart("LoginPage");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: " );

        MobclickAgent.onPageEnd("LoginPage");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: " );
    }

    private void hideTab(){
        ((MainActivity)getActivity()).hideTab();
    }

    /**
     * Skips the call when the fragment is detached, so passing null from onHiddenChanged cannot
     * fail on a missing activity.
     */
    private void  setBackListener(OnBackPressedListener listener){
        if(getActivity() != null){
            ((MainActivity)getActivity()).setOnBackPressedListener(listener);
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; otherwise the cast fails and is
     * rethrown with a clearer message. On a first attach versionView is still null, so the label
     * is filled in onCreateView instead.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

                if(versionView != null ){
                    versionView.setText(versionName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }


    }

    @Override
    public void onDetach() {
        // Cleared so responses arriving after detach are ignored by onRequestCompleted.
        mListener = null;
         super.onDetach();
    }

    /**
     * Sign-up opens EmailSendActivity with tag 1 and an empty account and logs a "ClickRegister"
     * event. Forgot-password opens it with tag 2 and the typed account.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId){
            case R.id.delete_password:
                mPasswordView.setText("");
                break;
            case R.id.delete_account:
                mAccountView.setText("");
                break;
            case R.id.frag_login_btn_login:
                attemptLogin();
                break;
            case R.id.textView_sign_up:
                showRegisterActivity(1, "");
                UmengEventHelper event = new UmengEventHelper();
                event.setUmengEvent("ClickRegister",null,getActivity());
                break;
            case R.id.forget_password:
                findPassword(2);
                break;
        }
    }

    /**
     * Passes the trimmed account text so the recovery screen starts prefilled.
     */
    private void findPassword(int tag){
        String name = mAccountView.getText().toString().trim();
        showRegisterActivity(tag, name);

    }

    /**
     * EmailSendActivity reads the "account" and "tag" extras.
     */
    private void showRegisterActivity(int tag, String name){
        Intent intent =new Intent(getActivity(),EmailSendActivity.class);
        intent.putExtra("account",name);
        intent.putExtra("tag",tag);
        startActivity(intent);
    }

    /**
     * Swaps the form for the progress view first. verifyOK becomes true only after the request is
     * executed, so every early return on a validation error, and any exception, restores the form
     * in the finally block.
     */
    private void attemptLogin() {
        boolean verifyOK = false;
        mLoginForm.setVisibility(View.INVISIBLE);
        mProgressForm.setVisibility(View.VISIBLE);

        try {
            // Store values at the time of the login attempt.
            mAccount = mAccountView.getText().toString().trim();
            if ( TextUtils.isEmpty(mAccount) ) {
                Toast.makeText(getActivity(), R.string.ERR_ACCOUNT_NEED,
                        Toast.LENGTH_LONG).show();
                mAccountView.requestFocus();
                return;
            }
            // MainActivity.startOrEndIsBlankSpace decides this rejection of the trimmed account.
            if(((MainActivity)getActivity()).startOrEndIsBlankSpace(mAccount)){
                Toast.makeText(getActivity(),R.string.ERR_ACCOUNT_CANNOT_HAVE_SPECIAL_CHARACTERS_IN_START_END,
                        Toast.LENGTH_LONG).show();
                mAccountView.requestFocus();
                return;
            }

            // The password is not trimmed, so leading and trailing spaces stay part of it.
            mPassword = mPasswordView.getText().toString();
            if( TextUtils.isEmpty(mPassword)) {
                Toast.makeText(getActivity(), R.string.ERR_PASSWORD_NEED,
                        Toast.LENGTH_LONG).show();
                mPasswordView.requestFocus();
                return;
            }

            // A JSONException is only printed, so the request is still sent with whatever keys
            // were put before the failure.
            JSONObject js=new JSONObject();
            try {
                MainActivity ma =(MainActivity)getActivity();
                js.put("Account", mAccount);
                js.put("Password", mPassword);
                js.put("OS",ma.getAndroidVer());
                js.put("AppVersion",ma.getAppVer());
                js.put("AppVersionCode",ma.getAppVersionCode());
                js.put("DevToken",ma.getDeviceToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "attemptLogin" );


            // The account and password go to the inherited request builder separately, in addition
            // to the JSON body.
            ServerRequest request = newAuthorizeRequest(this, PATH_LOGIN, mAccount, mPassword,
                    js.toString());
            request.setTag(TAG_ACCOUNT_LOGIN);
            request.execute();

            // On success the progress view stays up until onRequestCompleted handles the response.
            verifyOK = true;
        } finally {
            if ( !verifyOK ) {
                mProgressForm.setVisibility(View.GONE);
                mLoginForm.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Uses the stored visitorID, which is empty when no visitor login has been saved yet.
     */
    private void runOnVisitorMode(){
        visitorLogin(visitorID);
    }

    /**
     * Same progress and finally pattern as attemptLogin, but there is no validation step, so the
     * only path to restoring the form is an exception before execute.
     */
    private void visitorLogin(String visitorName){
        boolean verifyOK = false;
        mProgressForm.setVisibility(View.VISIBLE);
        mLoginForm.setVisibility(View.INVISIBLE);

        JSONObject js=new JSONObject();
        try {
            try {
                MainActivity ma =(MainActivity)getActivity();
                js.put("visitorId", visitorName);
                js.put("OS",ma.getAndroidVer());
                js.put("AppVersion",ma.getAppVer());
                js.put("AppVersionCode",ma.getAppVersionCode());
                js.put("DevToken",ma.getDeviceToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ServerRequest request = visitorAuthorizeRequest(this,PATH_VISITOR_LOGIN,
                    visitorName,js.toString());
            request.setTag(TAG_VISITOR_LOGIN);
            request.execute();

            verifyOK = true;
        } finally {
            if ( !verifyOK ) {
                mProgressForm.setVisibility(View.GONE);
                mLoginForm.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Results that arrive after detach, or with any other tag, are ignored.
     */
    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error,
                                   String respBody) {
        if (mListener!=null && getActivity() != null){
            switch(r.tag()){
                case TAG_ACCOUNT_LOGIN:
                     accountLoginCompleted(success, error, respBody);
                    break;
                case TAG_VISITOR_LOGIN:
                    visitorLoginCompleted(success, error, respBody);
                    break;
                default:
                    break;
            }


        }
    }


    /**
     * Hands control back to MainActivity after an account login finishes without the email
     * reminder.
     */
    private void login() {
        MainActivity ma =(MainActivity)getActivity();
        ma.onLoginOK();
    }

    private void visitorLoginOk(){
        MainActivity ma =(MainActivity)getActivity();
        ma.onVisitorLoginOk();
    }

    /**
     * Guarded because the fragment may no longer be attached.
     */
    private void showRemindBingEmailFragment(){
       if (getActivity() !=null){
           ((MainActivity)getActivity()).showRemindBingEmailFragment();
       }
    }

    /**
     * On success it parses the token, id, account and password in that order; a missing key
     * throws, and every later value stays "". For example, with no "account" key, the account and
     * password are saved as "" and analytics is skipped. The data is then saved, the listener gets
     * "/loginVisitor?token=..&id=..", and MainActivity is told the visitor login is done.
     */
    private void visitorLoginCompleted(boolean success, ServerError error, String respBody) {
        Log.e(TAG, "visitorLoginCompleted: "+success );
        if ( success ) {
            String token = "";
            mProgressForm.setVisibility(View.GONE);
            String account = "";
            String password = "";
            String uniqueId ="";
            try {
                JSONObject obj = new JSONObject(respBody);
                token = obj.getString(TK) ;
                uniqueId = obj.getString(ID);
                account = obj.getString("account");
                password = obj.getString("password");

                if(obj.has(MODULES_MIN_SUPPORT)){
                    String minSupportDate = obj.getString(MODULES_MIN_SUPPORT);
                    Log.e(TAG, "onRequestCompleted: "+ minSupportDate);
                    com.ellavo.cosylin.data.Module.saveMinSupportDate(minSupportDate);
                }
                // Reached only if all four required keys parsed.
                Analytics.instance().postLocalEvent(token, uniqueId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stores the server-returned account as the visitor id, so the next visitor login
            // reuses it and onStart's auto-login picks the visitor path.
            saveVisitorLoginData(account,password,uniqueId);
            Uri.Builder ub = new Uri.Builder();
            mListener.onFragmentInteraction(
                    this,ub.path(PATH_VISITOR_LOGIN).appendQueryParameter("token", token)
                            .appendQueryParameter(ID,uniqueId).build());
            visitorLoginOk();

        } else if ( error != null) {
            mProgressForm.setVisibility(View.GONE);
            mLoginForm.setVisibility(View.VISIBLE);

            // Error code 3 moves focus to the account field and code 4 to the password field, each
            // with the server's message. Any other code uses the generic error prompt.
            switch (error.getCode()) {
                case 3:
                    Toast.makeText(getActivity(), error.getMsg(), Toast.LENGTH_LONG).show();
                    mAccountView.requestFocus();
                    break;
                case 4:
                    Toast.makeText(getActivity(), error.getMsg(), Toast.LENGTH_LONG).show();
                    mPasswordView.requestFocus();
                    break;
                default:
                    UIHelper.newPromptError(getActivity(), error);
                    break;
            }

        }
    }

    /**
     * Parses the token and id, which are required, and the email and minimum-support date, which
     * are optional, then saves the typed credentials and notifies the listener with
     * "/login?token=..&id=..". The error path only restores the form; any message has to come from
     * elsewhere.
     */
    private void accountLoginCompleted(boolean success, ServerError error, String respBody) {
        Log.e(TAG, "accountLoginCompleted: "+success );
        if ( success ) {
            String token = "";
            String uniqueId ="";
            String email = "";
            String minSupportDate = "";

            try {
                JSONObject obj = new JSONObject(respBody);
                token = obj.getString(TK) ;
                uniqueId = obj.getString(ID);

                if(obj.has(EMAIL)){
                    email = obj.getString(EMAIL);
                }

                if(obj.has(MODULES_MIN_SUPPORT)){
                    minSupportDate = obj.getString(MODULES_MIN_SUPPORT);
                    com.ellavo.cosylin.data.Module.saveMinSupportDate(minSupportDate);
                }
                Analytics.instance().postLocalEvent(token, uniqueId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveLoginData(uniqueId);

            uri = new Uri.Builder().path(PATH_LOGIN)
                    .appendQueryParameter("token", token)
                    .appendQueryParameter(ID,uniqueId)
                    .build();
            mListener.onFragmentInteraction(this, uri);

            // Remind the user once per account to bind an email if none is set
            if(TextUtils.isEmpty(email) && isFirstPromptBingEmail()){
                saveFirstPromptBingEmailDone();
                showRemindBingEmailFragment();
            }else
                login();

        } else if ( error != null) {
            mProgressForm.setVisibility(View.GONE);
            mLoginForm.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The preference key is the account string itself, so each account gets its own prompt flag.
     */
    private void saveFirstPromptBingEmailDone() {
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(mAccount,false);
        edit.apply();
    }

    private void resetFirstPromptBingEmail() {
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(mAccount,true);
        edit.apply();
    }

    /**
     * Saves the visitor data and sets IsVisitor and AutoLogin to true. The account credentials
     * under KEY_ACCOUNT and KEY_PASSWORD are left unchanged.
     */
    private void saveVisitorLoginData(String account,String password,String uniqueId){

        if(getActivity()!=null){
            isVisitor = true;
            SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();

            edit.putString(KEY_ACCOUNT_VISITOR, account);
            edit.putString(KEY_PASSWORD_VISITOR, password);
            edit.putString(KEY_UNIQUEID , uniqueId);
            edit.putBoolean(KEY_IS_VISITOR, isVisitor);
            edit.putBoolean(KEY_AUTO_LOGIN, true);
            edit.apply();
        }


    }


    /**
     * Saves the credentials from the last attempt and sets IsVisitor to false, so onStart's
     * auto-login takes the account branch next time.
     */
    private void saveLoginData(String uniqueId){

        if(getActivity()!=null){
            isVisitor = false;
            SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();
            edit.putString(KEY_ACCOUNT, mAccount);
            edit.putString(KEY_PASSWORD, mPassword);
            edit.putString(KEY_UNIQUEID , uniqueId);
            edit.putBoolean(KEY_IS_VISITOR, isVisitor);
            edit.putBoolean(KEY_AUTO_LOGIN, true);
            edit.apply();
        }
    }

    /**
     * Returns true for any account that has no stored flag yet.
     */
    private boolean isFirstPromptBingEmail(){
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        return share.getBoolean(mAccount,true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.e(TAG, "is check: "+isChecked );
        switch (buttonView.getId()) {
            case R.id.frag_login_show_password:
                // AppUtils.showOrHintPassword switches the password field according to the toggle
                // state.
                AppUtils.showOrHintPassword(isChecked, mPasswordView);
                break;
            default:
                break;
        }
    }

    /**
     * Turns auto-login off before finishing, so the next launch shows the form instead of logging
     * in again. The write uses apply, which does not wait for the disk.
     */
    @Override
    public void onBack() {
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();

        edit.putBoolean(KEY_AUTO_LOGIN, false);
        edit.apply();

        getActivity().finish();
    }


    public boolean isEmail(String email){
        String regex="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher=pattern.matcher(email);
        return matcher.matches();
    }
}
