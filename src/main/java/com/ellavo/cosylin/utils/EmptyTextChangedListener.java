package com.ellavo.cosylin.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * After every change of the watched text, reports whether it is empty: onNo for empty text,
 * onYes otherwise. One instance may watch several fields.
 */
public class EmptyTextChangedListener implements TextWatcher {

    private final Callbacks.EmptyCallback<CharSequence> mCallback;

    public EmptyTextChangedListener(Callbacks.EmptyCallback<CharSequence> callback) {
        mCallback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            mCallback.onNo(s);
        } else {
            mCallback.onYes(s);
        }
    }
}
