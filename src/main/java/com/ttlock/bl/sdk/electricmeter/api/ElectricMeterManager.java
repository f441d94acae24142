/*
 * The target of the current electric meter operation and its Bluetooth connection.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import com.ttlock.bl.sdk.electricmeter.model.ConnectParam;
import com.ttlock.bl.sdk.meter.api.MeterConnectManager;

class ElectricMeterManager extends MeterConnectManager<ConnectParam> {
    private static final ElectricMeterManager INSTANCE = new ElectricMeterManager();

    private ElectricMeterManager() {
        super(GattCallbackHelper.getInstance(), new ConnectParam());
    }

    static ElectricMeterManager getInstance() {
        return INSTANCE;
    }
}
