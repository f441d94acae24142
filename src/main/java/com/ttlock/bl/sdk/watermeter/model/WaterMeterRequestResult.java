/*
 * The command server's reply for a water meter; a finished bind carries the meter's id.
 */
package com.ttlock.bl.sdk.watermeter.model;

import com.ttlock.bl.sdk.meter.model.MeterRequestResult;

public class WaterMeterRequestResult extends MeterRequestResult {
    private int waterMeterId;

    public int getWaterMeterId() {
        return waterMeterId;
    }
}
