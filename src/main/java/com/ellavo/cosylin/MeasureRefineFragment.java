/*
 * Shows the measure page inside MainActivity and hooks into the activity's single back listener.
 * Each time the page becomes visible, it hides the tab bar and sets itself as that listener; when
 * hidden, it sets the listener to null. Both the return button and the back key lead to
 * gotoMainFragment, which reopens the device list.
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
 * The measure screen, opened from the menu of the device list. Return and back go to the device list.
 */
public class MeasureRefineFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

    public MeasureRefineFragment() {
        // Required empty public constructor
    }

    public static MeasureRefineFragment newInstance() {
        return new MeasureRefineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_measure_refine, container, false);
        v.findViewById(R.id.frag_measure_refine_btn_return).setOnClickListener(this);
        // Needed for the first showing, since onHiddenChanged is called only when the page is
        // later hidden or shown again.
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
            // Setting null on hide stops this hidden page from taking back presses away from the
            // visible screen.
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
            case R.id.frag_measure_refine_btn_return:
                gotoMainFragment();
                break;
        }
    }

    private void gotoMainFragment() {
        MainActivity ma = (MainActivity) getActivity();
        // A detached fragment has no activity, so a click or back arriving then is ignored rather
        // than crashing.
        if (ma != null) {
            ma.showMainFragment();
        }
    }

    @Override
    public void onBack() {
        gotoMainFragment();
    }
}
