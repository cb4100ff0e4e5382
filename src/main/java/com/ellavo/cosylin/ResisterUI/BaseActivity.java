package com.ellavo.cosylin.ResisterUI;

import android.app.Activity;

/**
 * Common base for the guide, e-mail, verification code and password activities; adds nothing to Activity.
 */
public class BaseActivity extends Activity {

}
