/*
 * A configuration step: call prepare, and call start only when it returns 0.
 */
package com.ellavo.cosylin.devicecfg;

public interface IConfigMethod {
    public int prepare();
    public int getError();
    public void start();
}
