package com.ellavo.cosylin.ResisterUI;

import android.app.Dialog;
import android.content.Context;

import com.ellavo.cosylin.R;

/**
 * A blocking progress dialog: the spinner of view_progress_dialog, not cancelable by Back.
 */
public class CPProgressDialog extends Dialog {

    public CPProgressDialog(Context context) {
        super(context, R.style.progressDialog);
        setContentView(R.layout.view_progress_dialog);
        setCancelable(false);
    }
}
