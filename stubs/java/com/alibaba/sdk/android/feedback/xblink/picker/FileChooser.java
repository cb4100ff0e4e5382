package com.alibaba.sdk.android.feedback.xblink.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Alibaba feedback SDK's picture picker
 * (com.alibaba.sdk.android.feedback.xblink.picker.FileChooser). It shows the photo-source dialog
 * (camera, gallery) whose listener is the app's PhotoSourceListener, and holds what that listener
 * uses: cameraFilePath, context, pickerCallback and the static access$2700, which starts the
 * picker intent for a result through the chooser's context.
 */
public class FileChooser {
    public static final int REQUEST_CAMERA = 4001;
    public static final int REQUEST_GALLERY = 4002;

    /** Told when a picker screen has been started. */
    public interface PickerCallback {
        void onPickerShown();
    }

    public String cameraFilePath;
    public Context context;
    public PickerCallback pickerCallback;

    public FileChooser(Context context, PickerCallback pickerCallback) {
        this.context = context;
        this.pickerCallback = pickerCallback;
    }

    public AlertDialog showPhotoSourceDialog() {
        return new AlertDialog.Builder(context)
                .setItems(new CharSequence[]{"Camera", "Gallery"}, new PhotoSourceListener(this))
                .show();
    }

    /**
     * Hands the chosen source's intent to the picker. PhotoSourceListener starts the camera (item 0) itself, with
     * REQUEST_CAMERA; the gallery (item 1) is started here, with REQUEST_GALLERY.
     */
    public static void access$2700(FileChooser chooser, int which, Intent intent) {
        if (which != 0 && chooser.context instanceof Activity) {
            ((Activity) chooser.context).startActivityForResult(intent, REQUEST_GALLERY);
        }
    }
}
