/*
 * Declares two no-argument callbacks, onYes and onNo, for implementers.
 */
package com.ellavo.cosylin.Interface;

/**
 * 确认对话框回调，点击是，否
 */
public interface ConfirmCallback {
    void onYes();
    void onNo();
}
