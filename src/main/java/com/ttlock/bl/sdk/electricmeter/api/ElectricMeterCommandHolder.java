/*
 * The electric meter operation in progress: its command type and callback.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import com.ttlock.bl.sdk.electricmeter.callback.ElectricMeterCallback;
import com.ttlock.bl.sdk.meter.api.MeterCommandHolder;

class ElectricMeterCommandHolder extends MeterCommandHolder<ElectricMeterCallback> {
    private static final ElectricMeterCommandHolder INSTANCE = new ElectricMeterCommandHolder();

    static ElectricMeterCommandHolder getInstance() {
        return INSTANCE;
    }

    boolean canConnect() {
        return hasPending();
    }
}
