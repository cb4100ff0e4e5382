/*
 * Shows app-wide EventBus events as shared dialogs: a bottom sheet for message and offline events,
 * and a non-cancelable progress dialog driven by progress events. It registers with the default
 * bus in onCreate and unregisters in onDestroy, so subclasses must call both supers. Every handler
 * runs on the main thread.
 */
package com.ellavo.cosylin.ResisterUI;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ellavo.cosylin.Helper.BottomDialogHelper;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.data.MessageEvent;
import com.ellavo.cosylin.data.OnlineEvent;
import com.ellavo.cosylin.data.ProgressEvent;
import com.orhanobut.dialogplus.DialogPlus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainBaseActivity extends AppCompatActivity {

    private BottomDialogHelper bottomDialogHelper;
    private DialogPlus dialogPlus;
    private CPProgressDialog cpProgressDialog;
    private AlertDialog alertDialog;
    /**
     * Created with the activity on the main thread; it carries the delayed progress dismiss.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Built once and reused by every progress event; setCancelable(false) keeps Back from
        // closing it.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.progressDialog);
        View view = View.inflate(this,R.layout.view_progress_dialog, null);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        // The first MessageEvent creates and shows the sheet through the helper; later ones fetch
        // its DialogPlus once and show that again.
        if (bottomDialogHelper == null) {
            bottomDialogHelper = BottomDialogHelper.with(this).showDialog();
        } else {
            if (dialogPlus == null) {
                dialogPlus = bottomDialogHelper.getDialogPlus();
            }
            dialogPlus.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineEvent(OnlineEvent onlineEvent){
        // bottomDialogHelper is created only by a MessageEvent. Before one there is no dialog to
        // show or dismiss.
        if (bottomDialogHelper == null) {
            return;
        }
        if (dialogPlus == null) {
            dialogPlus = bottomDialogHelper.getDialogPlus();
        }
        if (onlineEvent.online.equals("offline")){
            dialogPlus.show();
        } else {
            dialogPlus.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressEvent(ProgressEvent progressEvent){
        // "Visible" shows the dialog, "Gone" dismisses it after 3000 ms, and any other value
        // dismisses it at once if it is showing.
        if (progressEvent.isVisible.equals("Visible")){
            alertDialog.show();
        } else if (progressEvent.isVisible.equals("Gone")){
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                        alertDialog.dismiss();
                        }
                    }, 3000);
        } else {
            if (alertDialog.isShowing()){
                alertDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are dropped first so the delayed dismiss cannot run after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        alertDialog.dismiss();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
