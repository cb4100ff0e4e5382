/*
 * Checks a remote update source and, when it reports a higher version code than the installed app,
 * asks the user in a dialog whether to download the new package. startCheck builds a fresh
 * UpdateCheck with this object as its listener, and the result comes back through
 * onUpdateCheckCompleted, which stores it for the dialog and download steps. Every step uses the
 * shared Context; after discard nulls it, the dialog and the download are skipped with a log
 * entry.
 */
package com.ellavo.cosylin.autoupgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.ellavo.cosylin.R;

//update版本控制器类
public class UpdateManager implements UpdateCheck.UpdateCheckListener {
    private static final String TAG = "UpdateManager";
    private Context mContext;
    private final String mUpdateUrl;
    /**
     * Held only while a check runs and cleared when the result arrives, so stopCheck then does
     * nothing.
     */
    private UpdateCheck mUpdateCheck;
    /**
     * Last result that passed the null check; later read for the dialog message and the download
     * URL.
     */
    private UpdateInfo mUpdateInfo;

    public UpdateManager(Context c, String updateUrl) {
        mContext = c;
        mUpdateUrl = updateUrl;
    }

    public void discard() {
        mContext = null;
    }

    //开始检查更新
    public void startCheck() {
        // Each call builds a new checker and overwrites the stored reference.
        mUpdateCheck = new UpdateCheck(mUpdateUrl, this);
        mUpdateCheck.start();
    }

    //停止更新检查
    public void stopCheck() {
        if (mUpdateCheck != null) {
            mUpdateCheck.stop();
        }
    }

    @Override
    public void onUpdateCheckCompleted(UpdateInfo updateInfo) {
        mUpdateCheck = null;
        if (updateInfo == null) {
            Log.e(TAG, "onUpdateCheckCompleted, updateInfo is null, not update");
            return;
        }
        this.mUpdateInfo = updateInfo;
        int currentVersionCode = ApkVersion.getCurrentApkVersionCode(mContext);
        // Example: installed code 5 and remote code 6 show the dialog; an equal or lower remote
        // code only logs.
        if (currentVersionCode < updateInfo.getVersionCode()) {
            showUpdateNotify();
        } else {
            Log.e(TAG, "onUpdateCheckCompleted, current version code is not less than remote one, not update");
        }

    }

    private void showUpdateNotify() {
        if (mContext == null) {
            Log.e(TAG, "mContext is null, not show notify dialog");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mUpdateInfo.getUpdateMessage());
        builder.setTitle(mContext.getString(R.string.update_dlg_title));
        builder.setPositiveButton(mContext.getString(R.string.update_dlg_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e(TAG, "user confirm update");
                dialog.dismiss();
                startDownload();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.update_dlg_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e(TAG, "user cancel update");
                dialog.dismiss();
            }
        });
        AlertDialog alertDlg = builder.create();
        alertDlg.show();

    }

    //开始下载最新的更新文件
    private void startDownload() {
        if (mContext == null) {
            Log.e(TAG, "start download failed: mContext is null");
            return;
        }
        // Hands the stored update URL to the download service; the second argument is passed as an
        // empty string.
        DownloadIntentService.startActionFoo(mContext, mUpdateInfo.getUrl(), "");
    }
}
