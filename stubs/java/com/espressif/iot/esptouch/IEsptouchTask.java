package com.espressif.iot.esptouch;

import java.util.List;

/**
 * Stand-in for the ESPTouch library's task interface (com.espressif.iot.esptouch.IEsptouchTask).
 * The wire format is described in EsptouchTask.
 */
public interface IEsptouchTask {
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
