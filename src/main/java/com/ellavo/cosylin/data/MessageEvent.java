/*
 * Event carrying one public int code; any value is accepted.
 */
package com.ellavo.cosylin.data;

//消息事件
public class MessageEvent {

    public int code;

    public MessageEvent(int code) {
        this.code = code;
    }
}
