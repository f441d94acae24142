/*
 * What a bind returns: the id the server gave the meter, its feature value and the firmware info
 * read over Bluetooth.
 */
package com.ttlock.bl.sdk.electricmeter.model;

import com.ttlock.bl.sdk.entity.FirmwareInfo;

public class ElectricMeterInfo {
    private int electricMeterId;
    private String featureValue;
    private FirmwareInfo firmwareInfo;

    public int getElectricMeterId() {
        return electricMeterId;
    }

    public void setElectricMeterId(int electricMeterId) {
        this.electricMeterId = electricMeterId;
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
