/*
 * A single callback given a boxed Boolean cancel flag, which may be null.
 */
package com.ellavo.cosylin.Interface;

public interface OnConfigCancelListener {
    /*
    取消界面中的取消按钮要执行的操作
    * @isCancel 是否取消
     */
    void onCancelNotify(Boolean isCancel);
}
