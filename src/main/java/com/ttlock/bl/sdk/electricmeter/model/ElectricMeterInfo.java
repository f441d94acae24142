/*
 * What a bind returns: the id the server gave the electric meter, with the shared meter details.
 */
package com.ttlock.bl.sdk.electricmeter.model;

import com.ttlock.bl.sdk.meter.model.MeterInfo;

public class ElectricMeterInfo extends MeterInfo {
    private int electricMeterId;

    public int getElectricMeterId() {
        return electricMeterId;
    }

    public void setElectricMeterId(int electricMeterId) {
        this.electricMeterId = electricMeterId;
    }
}
