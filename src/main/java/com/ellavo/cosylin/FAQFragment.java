/*
 * Shows a fixed help page inside MainActivity and takes part in its back handling. While shown, it
 * hides the tab bar and registers itself as the activity's back listener; while hidden, it clears
 * that listener so back presses reach whichever screen is shown. The return button and back both
 * go through gotoSettingFragment.
 */
package com.ellavo.cosylin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellavo.cosylin.Interface.OnBackPressedListener;

/**
 * Frequently asked questions, opened from the settings tab. Return and back go to the settings tab.
 */
public class FAQFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    public FAQFragment() {
        // Required empty public constructor
    }

    public static FAQFragment newInstance() {
        return new FAQFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_faq, container, false);
        v.findViewById(R.id.frag_faq_btn_return).setOnClickListener(this);
        // This covers the first showing, when onHiddenChanged has not run yet; later hide and show
        // cycles register again through onHiddenChanged.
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
        } else {
            // Clearing on hide keeps a hidden instance from catching back presses meant for the
            // screen now shown.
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
            case R.id.frag_faq_btn_return:
                gotoSettingFragment();
                break;
        }
    }

    private void gotoSettingFragment() {
        MainActivity ma = (MainActivity) getActivity();
        // The activity is null after detach, so a late click or back press does nothing instead of
        // throwing.
        if (ma != null) {
            ma.showSettingFragment();
        }
    }

    @Override
    public void onBack() {
        gotoSettingFragment();
    }
}
