/*
 * What a bind returns: the id the server gave the meter, its feature value and the firmware info
 * read over Bluetooth.
 */
package com.ttlock.bl.sdk.watermeter.model;

import com.ttlock.bl.sdk.entity.FirmwareInfo;

public class WaterMeterInfo {
    private int waterMeterId;
    private String featureValue;
    private FirmwareInfo firmwareInfo;

    public int getWaterMeterId() {
        return waterMeterId;
    }

    public void setWaterMeterId(int waterMeterId) {
        this.waterMeterId = waterMeterId;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }

    public FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }
}
