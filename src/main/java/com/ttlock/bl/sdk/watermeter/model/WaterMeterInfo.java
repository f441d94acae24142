/*
 * What a bind returns: the id the server gave the water meter, with the shared meter details.
 */
package com.ttlock.bl.sdk.watermeter.model;

import com.ttlock.bl.sdk.meter.model.MeterInfo;

public class WaterMeterInfo extends MeterInfo {
    private int waterMeterId;

    public int getWaterMeterId() {
        return waterMeterId;
    }

    public void setWaterMeterId(int waterMeterId) {
        this.waterMeterId = waterMeterId;
    }
}
