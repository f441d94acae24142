/*
 * The target of the current electric meter operation and its Bluetooth connection.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import com.ttlock.bl.sdk.electricmeter.model.ConnectParam;

class ElectricMeterManager {
    private static final ElectricMeterManager INSTANCE = new ElectricMeterManager();

    private ConnectParam connectParam = new ConnectParam();

    static ElectricMeterManager getInstance() {
        return INSTANCE;
    }

    ConnectParam getConnectParam() {
        return connectParam;
    }

    void setConnectParam(ConnectParam connectParam) {
        this.connectParam = connectParam;
    }

    boolean isConnected(String mac) {
        return GattCallbackHelper.getInstance().isConnected(mac);
    }

    void connect(String mac) {
        GattCallbackHelper.getInstance().connect(mac);
    }
}
