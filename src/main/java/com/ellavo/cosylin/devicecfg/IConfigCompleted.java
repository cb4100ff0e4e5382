/*
 * Callback through which a configuration method reports that it has finished.
 */
package com.ellavo.cosylin.devicecfg;

public interface IConfigCompleted {
    public void onConfigCompleted(IConfigMethod method, Boolean isSmc, ConfigEventDate Umengdate,String startTime);
}
