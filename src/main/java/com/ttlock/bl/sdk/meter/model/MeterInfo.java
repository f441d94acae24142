/*
 * What a bind returns besides the meter's id: its feature value and the firmware info read over
 * Bluetooth.
 */
package com.ttlock.bl.sdk.meter.model;

import com.ttlock.bl.sdk.entity.FirmwareInfo;

public class MeterInfo {
    private String featureValue;
    private FirmwareInfo firmwareInfo;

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
