package com.ellavo.cosylin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the email saved at login. Back returns to the account fragment.
 */
public class EmailFragment extends Fragment implements OnBackPressedListener, View.OnClickListener {

    private TextView emailTV;
    private String email;
    private ImageButton emailReturn;

    public EmailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EmailFragment.
     */
    public static EmailFragment newInstance(Activity context) {
        // The email is read here, and again in onCreate, which also runs when the system
        // recreates the fragment. A later change to the preference is not shown until a new
        // instance is created.
        EmailFragment fragment = new EmailFragment();
        fragment.loadLoginData(context);
        return fragment;
    }

    private void loadLoginData(Activity context) {
        //键值对实体，作用等同于Properties,把KEY对应的VALUE保存在文件中，会自动创建文件。
        SharedPreferences pref = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        // A missing key gives an empty string, so the label reads "email:" with nothing after it.
        email = pref.getString("EMAIL","");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLoginData(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_emial, container, false);
        emailReturn = (ImageButton) v.findViewById(R.id.frag_email_btn_return);
        emailReturn.setOnClickListener(this);
        emailTV = (TextView) v.findViewById(R.id.email_text_email);
        emailTV.setText("email:" + email);
        // Back presses come here while the view exists. onHiddenChanged clears this on hide and
        // sets it again on show.
        setBackListener(this);
        return v;
    }

    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    @Override
    public void onBack() {
        gotoMyAccountNewsFragment();
    }

    private void gotoMyAccountNewsFragment() {
        MainActivity ma = (MainActivity) getActivity();
        // A back press after detach does nothing.
        if (ma != null) {
            ma.showMyAccountNewsFragment();
        }
    }

    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("EmailDisplayPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EmailDisplayPage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideTab();
            setBackListener(this);
        } else {
            setBackListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.frag_email_btn_return:
                gotoMyAccountNewsFragment();
                break;
        }
    }
}
