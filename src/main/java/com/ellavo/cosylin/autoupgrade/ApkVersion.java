package com.ellavo.cosylin.autoupgrade;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's version.
 */
public class ApkVersion {

    /**
     * versionCode of the installed package, 0 if it cannot be read. UpdateManager passes a null
     * context once it has been discarded.
     */
    public static int getCurrentApkVersionCode(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
