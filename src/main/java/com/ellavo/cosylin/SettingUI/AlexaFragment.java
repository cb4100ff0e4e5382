/*
 * Shows a web page in a WebView as part of the settings flow, with a progress bar that tracks the
 * page load. Links open inside the same WebView. While the fragment is shown, it calls
 * MainActivity.hideTab and registers itself as the back listener. The return button and the back
 * key both leave the page for the settings fragment.
 */
package com.ellavo.cosylin.SettingUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.R;

@SuppressWarnings("ALL")
public class AlexaFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, OnBackPressedListener {
    private WebView webView;
    private ProgressBar progressBar;

    public AlexaFragment() {
        // Required empty public constructor
    }


    /**
     * Takes no arguments; everything is set up in onCreateView.
     */
    public static AlexaFragment newInstance() {
        return new AlexaFragment();
    }

    @SuppressWarnings("all")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("all")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alexa_integration, container, false);
        v.findViewById(R.id.frag_alexa_btn_return).setOnClickListener(this);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        webView = (WebView) v.findViewById(R.id.webView_alexa);

        webView.loadUrl("https://app-server.example/alexa");

        // Each link is loaded into this same WebView, and returning true stops the URL from being
        // handed elsewhere.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it at that value. For example,
                // 40 shows the bar at 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        setBackListener(this);
        return v;
    }

    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only hides the tab if the fragment is shown; later shows are handled in onHiddenChanged.
        if (isVisible()) {
            hideTab();
        }
    }

    //隐藏底部菜单
    private void hideTab(){
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-registers for back presses each time the fragment is shown again and clears the
        // listener when it is hidden, so back presses go only to the visible screen.
        if (!hidden) {
            setBackListener(this);
            hideTab();
        } else {
            setBackListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.frag_alexa_btn_return:
                gotoSettingFragment();
                break;
        }

    }

    private void gotoSettingFragment() {
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null) {
            ma.showSettingFragment();
        }
    }

    @Override
    public void onBack() {
        gotoSettingFragment();
    }

}
