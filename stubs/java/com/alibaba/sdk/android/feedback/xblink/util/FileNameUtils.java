package com.alibaba.sdk.android.feedback.xblink.util;

/**
 * Stand-in for the Alibaba feedback SDK's FileNameUtils
 * (com.alibaba.sdk.android.feedback.xblink.util): builds a picture file name from a seed.
 */
public class FileNameUtils {

    public static String generateFileName(String seed) {
        return "IMG_" + seed + ".jpg";
    }
}
