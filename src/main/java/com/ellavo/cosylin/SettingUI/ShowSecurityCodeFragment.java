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
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.R;

/**
 * Opened after a verification code was mailed to the address being bound (BingEmailFragment). It
 * shows that address, read from EMAIL in the "LOGIN" preferences. Return and back go to the bind
 * email screen.
 */
public class ShowSecurityCodeFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    private String mEmail;

    private TextView mEmailView;

    public ShowSecurityCodeFragment() {
        // Required empty public constructor
    }

    public static ShowSecurityCodeFragment newInstance(Activity context) {
        ShowSecurityCodeFragment fragment = new ShowSecurityCodeFragment();
        fragment.loadDate(context);
        return fragment;
    }

    private void loadDate(Activity context) {
        SharedPreferences share = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        mEmail = share.getString(BingEmailFragment.EMAIL, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_show_security_code, container, false);
        v.findViewById(R.id.frag_security_code_btn_return).setOnClickListener(this);
        mEmailView = (TextView) v.findViewById(R.id.frag_security_code_email);
        mEmailView.setText(mEmail);
        setBackListener(this);
        return v;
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
            loadDate(getActivity());
            mEmailView.setText(mEmail);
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
