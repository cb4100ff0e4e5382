/*
 * Reacts to a photo source dialog. Item 0 builds a camera intent that writes to a new
 * timestamp-named file under the image directory, and item 1 builds a gallery pick intent. Each
 * intent goes to the owner's access$2700 with its index, then pickerCallback, if set, hears
 * onPickerShown.
 */
package com.alibaba.sdk.android.feedback.xblink.picker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.sdk.android.feedback.util.FileUtils;
import com.alibaba.sdk.android.feedback.xblink.util.FileNameUtils;

import java.io.File;

class PhotoSourceListener implements DialogInterface.OnClickListener {
    final FileChooser owner;

    PhotoSourceListener(FileChooser chooser) {
        this.owner = chooser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = new File(FileUtils.IMAGE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            } else if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdirs();
            }
            // The path is kept on the owner because the camera writes the picture to this
            // EXTRA_OUTPUT file.
            this.owner.cameraFilePath = FileUtils.IMAGE_DIR + File.separator
                    + FileNameUtils.generateFileName(String.valueOf(System.currentTimeMillis()));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(this.owner.cameraFilePath)));
            FileChooser.access$2700(this.owner, 0, intent);
            // Without an Activity context nothing is launched and the callback is skipped.
            if (this.owner.context instanceof Activity) {
                ((Activity) this.owner.context).startActivityForResult(intent, FileChooser.REQUEST_CAMERA);
                if (this.owner.pickerCallback != null) {
                    this.owner.pickerCallback.onPickerShown();
                    return;
                }
                return;
            }
            return;
        }
        if (which == 1) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            FileChooser.access$2700(this.owner, 1, intent);
            if (this.owner.pickerCallback != null) {
                this.owner.pickerCallback.onPickerShown();
            }
        }
    }
}
