package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * Stand-in for the ESPTouch library's result (com.espressif.iot.esptouch.IEsptouchResult): one
 * answering plug, or a failed or cancelled run. The wire format is described in EsptouchTask.
 */
public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    String getBssid();

    InetAddress getInetAddress();
}
