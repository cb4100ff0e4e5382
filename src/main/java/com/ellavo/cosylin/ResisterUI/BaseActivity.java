package com.ellavo.cosylin.ResisterUI;

import android.app.Activity;

/**
 * Common base for EmailSendActivity; adds nothing to Activity.
 */
public class BaseActivity extends Activity {

}
