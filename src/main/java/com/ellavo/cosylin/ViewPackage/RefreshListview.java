package com.ellavo.cosylin.ViewPackage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The Wi-Fi lists of SelectWifiFragment. Pull-to-refresh comes from the SwipeRefreshLayout around
 * them, so the list itself is a plain ListView.
 */
public class RefreshListview extends ListView {

    public RefreshListview(Context context) {
        super(context);
    }

    public RefreshListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshListview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
