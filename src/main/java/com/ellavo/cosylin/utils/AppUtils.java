package com.ellavo.cosylin.utils;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Small view helpers shared by the password screens.
 */
public class AppUtils {

    /**
     * true shows the password as plain text, false masks it again. The cursor stays at the end.
     */
    public static void showOrHintPassword(boolean show, EditText editText) {
        if (show) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        editText.setSelection(editText.getText().length());
    }
}
