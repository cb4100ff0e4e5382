/*
 * Shows a remote Google Home instruction page in a WebView with a progress bar. Both its return
 * button and the back key lead back to the settings screen. While visible it registers itself as
 * MainActivity's back listener and hides the tab bar. When hidden it clears that listener, so back
 * presses are handled elsewhere.
 */
package com.ellavo.cosylin.google_home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;

public class GoogleHomeFragment extends ServerRequest.ServerRequestFragment implements OnBackPressedListener {

    private View contentView;
    private WebView webView;
    private ProgressBar mProgress;

    /**
     * Takes no arguments, and the fragment reads no Bundle.
     */
    public static GoogleHomeFragment newInstance() {
        GoogleHomeFragment fragment = new GoogleHomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        contentView = inflater.inflate(R.layout.fragment_google_home, container, false);

        mProgress = (ProgressBar)contentView.findViewById(R.id.google_home_progress);

        contentView.findViewById(R.id.frag_google_home_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSettingFragment();
            }
        });

        webView = (WebView) contentView.findViewById(R.id.google_home_web_view);
        webView.loadUrl("http://smartapi.vendor.example:4005/vold/user/templates/newApp/old-app-googlehome-step.html");

        WebSettings webSetting = webView.getSettings();

        webSetting.setJavaScriptEnabled(true);
        // Cached copies are used whenever present, even stale ones, and the network only
        // otherwise, so page changes may not appear until the cache is cleared.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100: at 100 the bar is hidden, and a value such as 40
                // shows the bar filled to 40.
                if (newProgress == 100) {
                    mProgress.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    mProgress.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    mProgress.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        setBackListener(this);
        return contentView;
    }

    /**
     * Does nothing while detached, when getActivity is null. Passing null clears the activity's
     * back handler.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs for a fragment that was added hidden, so the tab is hidden only when
        // this fragment is actually shown; later show and hide changes go through onHiddenChanged.
        if (isVisible()) {
            hideTab();
        }
    }

    /**
     * Casts the host to MainActivity, so the fragment must live in that activity.
     */
    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setBackListener(this);
            hideTab();
        } else {
            setBackListener(null);
        }
    }

    /**
     * Returns without action when detached, so a late click or back press does not reach a null
     * activity.
     */
    private void gotoSettingFragment(){
        MainActivity ma = (MainActivity)getActivity();
        if(ma!=null){
            ma.showSettingFragment();
        }
    }

    /**
     * The back key leads to the settings screen, the same as the return button.
     */
    @Override
    public void onBack() {
        gotoSettingFragment();
    }
}
