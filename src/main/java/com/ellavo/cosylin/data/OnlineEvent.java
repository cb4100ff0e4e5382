/*
 * Event holding an online status as a public String, set by its constructor.
 */
package com.ellavo.cosylin.data;

//在线状态类
public class OnlineEvent {
    public String online;

    public OnlineEvent(String online) {
        this.online = online;
    }
}
