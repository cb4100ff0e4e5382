/*
 * Event carrying visibility as a public String rather than a boolean.
 */
package com.ellavo.cosylin.data;

//进度可见事件
public class ProgressEvent {
    public String isVisible;

    public ProgressEvent(String isVisible) {
        this.isVisible = isVisible;
    }
}
