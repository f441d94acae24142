/*
 * Plain holder of a device's model number, hardware revision and firmware revision, each null
 * until its setter runs.
 */
package com.ttlock.bl.sdk.entity;

/**
 * Values read from the device information service after connecting.
 */
public class FirmwareInfo {
    /**
     * Each field is set on its own, so a partial read leaves the other fields null.
     */
    private String modelNum;
    private String hardwareRevision;
    private String firmwareRevision;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }
}
