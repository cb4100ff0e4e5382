package com.ellavo.cosylin.Interface;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * 响应点击事件
     *
     * @param fragment 触发点击事件的Fragment
     * @param uri
     */
    void onFragmentInteraction(Fragment fragment, Uri uri);
}
