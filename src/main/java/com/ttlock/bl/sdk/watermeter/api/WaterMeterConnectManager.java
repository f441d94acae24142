/*
 * The target of the current water meter operation and its Bluetooth connection.
 */
package com.ttlock.bl.sdk.watermeter.api;

import com.ttlock.bl.sdk.watermeter.model.ConnectParam;

class WaterMeterConnectManager {
    private static final WaterMeterConnectManager INSTANCE = new WaterMeterConnectManager();

    private ConnectParam connectParam = new ConnectParam();

    static WaterMeterConnectManager getInstance() {
        return INSTANCE;
    }

    ConnectParam getConnectParam() {
        return connectParam;
    }

    void setConnectParam(ConnectParam connectParam) {
        this.connectParam = connectParam;
    }

    boolean isConnected(String mac) {
        return WaterGattCallbackHelper.getInstance().isConnected(mac);
    }

    void connect(String mac) {
        WaterGattCallbackHelper.getInstance().connect(mac);
    }
}
