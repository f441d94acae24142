/*
 * The water meter operation in progress: its command type and callback.
 */
package com.ttlock.bl.sdk.watermeter.api;

import com.ttlock.bl.sdk.meter.api.MeterCommandHolder;
import com.ttlock.bl.sdk.watermeter.callback.WaterMeterCallback;

class WaterMeterCallbackManager extends MeterCommandHolder<WaterMeterCallback> {
    private static final WaterMeterCallbackManager INSTANCE = new WaterMeterCallbackManager();

    static WaterMeterCallbackManager getInstance() {
        return INSTANCE;
    }

    boolean shouldReconnect() {
        return hasPending();
    }
}
