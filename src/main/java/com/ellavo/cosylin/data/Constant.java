/*
 * Shared constants. register and findPassword tell two account flows apart by the values 1 and 2,
 * which number1 and number2 repeat, so a value alone cannot say which pair it came from; most
 * strings hold their own name as their value.
 */
package com.ellavo.cosylin.data;

//静态常量管理类
public class Constant {
    //注册
    public static final int register = 1;
    //找回密码
    public static final int findPassword = 2;

    public static final int number1 = 1;
    public static final int number2 = 2;

    public static final String bingEmail = "bingEmail";
    public static final String account = "account";
    public static final String tag = "tag";
    public static final String email = "email";
    public static final String WIFI_INFO = "ShowConfigGuideFragment";
    public static final String APP_FEEDBACK_INFORMATION = "APP_FEEDBACK_INFORMATION";
    //更新参数
    public static final String TAG_UPDATE_TOKEN = "updateToken";
    //Fragment的tag
    public static final String Fragment = "Fragment";
}
