package com.ellavo.cosylin.devicecfg;

public interface IConfigCompleted {
    public void onConfigCompleted(IConfigMethod sc, Boolean isSmc, ConfigEventDate Umengdate,String startTime);
}
