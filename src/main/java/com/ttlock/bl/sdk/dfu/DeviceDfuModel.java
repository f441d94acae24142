/*
 * The device to upgrade: its type, MAC, server id, keypad slot and feature value (hex).
 */
package com.ttlock.bl.sdk.dfu;

/**
 * Only featureValue can change after construction; the type, MAC, device id and slot number are
 * final.
 */
public class DeviceDfuModel {
    private final DeviceType type;
    private final String deviceMac;
    private final int deviceId;
    private final int slotNumber;
    private String featureValue;

    public DeviceDfuModel(DeviceType type, String deviceMac, int deviceId, int slotNumber, String featureValue) {
        this.type = type;
        this.deviceMac = deviceMac;
        this.deviceId = deviceId;
        this.slotNumber = slotNumber;
        this.featureValue = featureValue;
    }

    public DeviceType getType() {
        return type;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    /**
     * Replaces the value in this same object, so every holder of this model sees the new feature
     * value.
     */
    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }
}
