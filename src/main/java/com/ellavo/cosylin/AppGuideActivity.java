package com.ellavo.cosylin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.ellavo.cosylin.ResisterUI.BaseActivity;

/**
 * The app intro: two pages, Next and Start. MainActivity starts it for request code 2 on the
 * first start and from the "guide" menu items, and shows the login screen on result 2.
 */
public class AppGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result that makes MainActivity show the login screen.
     */
    private static final int RESULT_SHOW_LOGIN = 2;

    private View mPage1;
    private View mPage2;
    private View mNextBtn;
    private View mStartBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_guide);
        mPage1 = findViewById(R.id.app_guide_page_1);
        mPage2 = findViewById(R.id.app_guide_page_2);
        mNextBtn = findViewById(R.id.app_guide_next);
        mNextBtn.setOnClickListener(this);
        mStartBtn = findViewById(R.id.app_guide_start);
        mStartBtn.setOnClickListener(this);

        // Every login stores AutoLogin true, so it is true whenever the guide is opened from the
        // logged-in menus; there, result 2 would throw the user out to the login screen. On the
        // first start no login has happened yet. The result is set now, so Start and Back both
        // return it.
        SharedPreferences share = getSharedPreferences(LoginFragment.LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        if (!share.getBoolean(LoginFragment.KEY_AUTO_LOGIN, false)) {
            setResult(RESULT_SHOW_LOGIN);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_guide_next:
                mPage1.setVisibility(View.GONE);
                mPage2.setVisibility(View.VISIBLE);
                mNextBtn.setVisibility(View.GONE);
                mStartBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.app_guide_start:
                finish();
                break;
        }
    }
}
