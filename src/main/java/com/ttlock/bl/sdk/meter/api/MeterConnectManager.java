/*
 * The target of a meter client's current operation and the GATT session that reaches it.
 */
package com.ttlock.bl.sdk.meter.api;

import com.ttlock.bl.sdk.meter.model.MeterConnectParam;

public class MeterConnectManager<P extends MeterConnectParam> {
    private final MeterGattHelper gattHelper;
    private P connectParam;

    /**
     * Protected, so only subclasses build a manager. The helper is fixed for its lifetime, while
     * the param can be replaced for each operation.
     */
    protected MeterConnectManager(MeterGattHelper gattHelper, P connectParam) {
        this.gattHelper = gattHelper;
        this.connectParam = connectParam;
    }

    public P getConnectParam() {
        return connectParam;
    }

    public void setConnectParam(P connectParam) {
        this.connectParam = connectParam;
    }

    /**
     * Both methods hand the MAC straight to the GATT helper; this class keeps no connection state
     * of its own.
     */
    public boolean isConnected(String mac) {
        return gattHelper.isConnected(mac);
    }

    public void connect(String mac) {
        gattHelper.connect(mac);
    }
}
