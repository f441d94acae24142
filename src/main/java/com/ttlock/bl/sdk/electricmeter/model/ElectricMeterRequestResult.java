/*
 * The command server's reply for an electric meter; a finished bind carries the meter's id.
 */
package com.ttlock.bl.sdk.electricmeter.model;

import com.ttlock.bl.sdk.meter.model.MeterRequestResult;

public class ElectricMeterRequestResult extends MeterRequestResult {
    private int electricMeterId;

    public int getElectricMeterId() {
        return electricMeterId;
    }
}
