/*
 * Prompts a newly signed-in user to bind an email address. Sign-in stays enabled only while the
 * agreement checkbox is ticked, and the agreement and clause links open bundled HTML pages in a
 * dialog. Choosing to bind records a "reminded" flag in the LOGIN preferences and then opens the
 * bind-email screen; back or the return button logs out.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.ServerError;

public class RemindBingEmailFragment extends ServerRequest.ServerRequestFragment
        implements View.OnClickListener,
        OnBackPressedListener,
        ServerRequest.IServerRequestListener {
    public static final String APP_BING_EMAIL = "APP_BING_EMAIL";
    /**
     * Preference key in the "LOGIN" file that setRemindBing sets to true.
     */
    public static final String IS_REMIND_BING = "IS_REMIND_BING";
    private ImageButton returnImg;
    private OnFragmentInteractionListener mListener;
    private CheckBox checkBox;
    private Button signBtn;
    private TextView agreementTV;
    private TextView clauseTV;
    private TextView bingEmailTV;

    public static RemindBingEmailFragment newInstance() {
        return new RemindBingEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_remind_bing_email, container, false);
        checkBox = (CheckBox) v.findViewById(R.id.checkbox_remind_bing_email);
        // Ticked before the listener is attached, so this first check does not call setClickable;
        // the button keeps its layout state until the box is toggled.
        checkBox.setChecked(true);
        agreementTV = (TextView) v.findViewById(R.id.textView_remind_bing_email_agreement);
        agreementTV.setOnClickListener(this);
        clauseTV = (TextView) v.findViewById(R.id.textView_remind_bing_email_clause);
        clauseTV.setOnClickListener(this);
        bingEmailTV = (TextView) v.findViewById(R.id.show_bing_email_fragment);
        bingEmailTV.setOnClickListener(this);
        bingEmailTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        signBtn = (Button) v.findViewById(R.id.sign_ln_btn);
        signBtn.setOnClickListener(this);

        returnImg = (ImageButton) v.findViewById(R.id.frag_remind_btn_return);
        returnImg.setOnClickListener(this);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
        // Each toggle enables the sign-in button and makes it green, or disables it and makes it
        // gray.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkBox.isChecked()) {
                    setClickable(true);
                } else {
                    setClickable(false);
                }

            }
        });
        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OnFragmentInteractionListener makes this cast throw a
        // ClassCastException.
        mListener = (OnFragmentInteractionListener) activity;

    }

    private void setClickable(boolean clickable) {
        if (clickable) {
            signBtn.setEnabled(true);
            signBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_green));
        } else {
            signBtn.setEnabled(false);
            signBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_gray));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.frag_remind_btn_return:
                onBack();
                break;
            case R.id.show_bing_email_fragment:
                showBingEmailFragment();
                break;
            case R.id.textView_remind_bing_email_agreement:
                showAgreementWebView();
                break;

            case R.id.textView_remind_bing_email_clause:
                showClauseWebView();
                break;

            case R.id.sign_ln_btn:
                login();
                break;

        }
    }

    /**
     * Tells MainActivity that sign-in is complete, going on without binding an email.
     */
    private void login() {
        MainActivity ma = (MainActivity) getActivity();
        ma.onLoginOK();
    }
    /**
     * Back and the return button both lead here, which calls MainActivity's logout.
     */
    private void gotoLoginFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.onLogout();
    }

    private void showBingEmailFragment() {
        // The reminder flag is written before navigating, so it is recorded even when the activity
        // is already gone.
        setRemindBing();
        if(getActivity()!=null){
            ((MainActivity) getActivity()).showBindEmailFragment();
        }
    }


    private void showClauseWebView() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // Shows the bundled clause page in a WebView inside a plain dialog, which has no buttons
        // and is closed by dismissing it.
        WebView wv = new WebView(getActivity());
        wv.loadUrl("file:///android_asset/clause.html");
        alert.setView(wv);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void showAgreementWebView() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        WebView wv = new WebView(getActivity());
        wv.loadUrl("file:///android_asset/agreement.html");
        alert.setView(wv);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    @Override
    public void onBack() {
        gotoLoginFragment();
    }

    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {

    }

    public void setRemindBing(){
        // Needs an attached activity. apply() updates the preferences in memory at once and writes
        // them to disk in the background.
        SharedPreferences share =getActivity().getSharedPreferences("LOGIN",Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit=share.edit();
        edit.putBoolean(IS_REMIND_BING,true);
        edit.apply();
    }
}
