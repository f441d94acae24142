/*
 * The target of the current water meter operation and its Bluetooth connection.
 */
package com.ttlock.bl.sdk.watermeter.api;

import com.ttlock.bl.sdk.meter.api.MeterConnectManager;
import com.ttlock.bl.sdk.watermeter.model.ConnectParam;

class WaterMeterConnectManager extends MeterConnectManager<ConnectParam> {
    private static final WaterMeterConnectManager INSTANCE = new WaterMeterConnectManager();

    private WaterMeterConnectManager() {
        super(WaterGattCallbackHelper.getInstance(), new ConnectParam());
    }

    static WaterMeterConnectManager getInstance() {
        return INSTANCE;
    }
}
