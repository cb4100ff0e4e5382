package com.umeng.message;

/**
 * Stand-in for the Umeng push SDK's registration callback (com.umeng.message.IUmengRegisterCallback):
 * told the registration id once PushAgent.enable has registered the device.
 */
public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
