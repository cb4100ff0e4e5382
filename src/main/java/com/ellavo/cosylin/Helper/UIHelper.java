package com.ellavo.cosylin.Helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ellavo.cosylin.Interface.ConfirmCallback;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.ServerError;

/**
 * Static helpers for prompts, confirmation dialogs and the soft keyboard, shared by the screens.
 */
public class UIHelper {

    /**
     * A long Toast, so it works with any Context and never blocks the caller, also while another
     * dialog is open.
     */
    public static void promptError(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the server error's text in a dialog. A stopped request hands a null error, and a
     * detached fragment a null activity; both show nothing.
     */
    public static void newPromptError(Activity activity, ServerError error) {
        if (activity == null || error == null) {
            return;
        }
        AlertDialog.Builder db = new AlertDialog.Builder(activity);
        db.setTitle(R.string.dlg_error_title);
        db.setMessage(error.getMsg());
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        db.create().show();
    }

    /**
     * Hides the IME of the focused view. getActivity() may be null after detach.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same as the three-argument form with the "leave this screen?" text.
     */
    public static void showTipsDialog(Activity activity, ConfirmCallback callback) {
        showTipsDialog(activity, activity.getString(R.string.dialog_content_cancel), callback);
    }

    /**
     * Yes/no dialog; it cannot be cancelled, so every close goes through onYes or onNo.
     */
    public static void showTipsDialog(Activity activity, String message, final ConfirmCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(R.string.Tips_dialog)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        callback.onYes();
                    }
                })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        callback.onNo();
                    }
                })
                .show();
    }

    /**
     * Asks before the first visitor login; yes goes on to it.
     */
    public static void showVisitorConfirmDialog(Activity activity, ConfirmCallback callback) {
        showTipsDialog(activity, activity.getString(R.string.visitor_confirm_message), callback);
    }
}
