package com.ellavo.cosylin.Interface;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 接口，监听按下返回按钮事件
 */
public interface OnBackPressedListener {
    /**
     * 返回按钮被按下
     */
    void onBack();
    /*
    新建视图
     */
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState);
}
