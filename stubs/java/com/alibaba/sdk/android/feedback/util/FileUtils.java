package com.alibaba.sdk.android.feedback.util;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Alibaba feedback SDK's FileUtils (com.alibaba.sdk.android.feedback.util): only
 * IMAGE_DIR, the folder where camera pictures for a feedback are written.
 */
public class FileUtils {
    public static String IMAGE_DIR = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "feedback" + File.separator + "images";
}
