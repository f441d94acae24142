/*
 * Holds a Bluetooth device's address, name, signal strength and raw advertisement bytes, taken
 * either from a scan result or from a bare BluetoothDevice.
 */
package com.ttlock.bl.sdk.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * A Bluetooth device as it was seen in a scan, or as it was taken from its address.
 */
public class WirelessDevice {
    protected BluetoothDevice device;
    protected String name;
    protected String address;
    protected int rssi;
    protected byte[] scanRecord;

    /**
     * Built this way, rssi stays 0 and scanRecord stays null.
     */
    public WirelessDevice(BluetoothDevice device) {
        this.device = device;
        this.address = device.getAddress();
        // getName can throw SecurityException when the Bluetooth permission is missing, and the
        // name is then left null.
        try {
            this.name = device.getName();
        } catch (SecurityException e) {
            this.name = null;
        }
    }

    public WirelessDevice(ScanResult scanResult) {
        this(scanResult.getDevice());
        this.rssi = scanResult.getRssi();
        if (scanResult.getScanRecord() != null) {
            this.scanRecord = scanResult.getScanRecord().getBytes();
            // When the advertisement carries a name, it replaces the one the device reported.
            if (scanResult.getScanRecord().getDeviceName() != null) {
                this.name = scanResult.getScanRecord().getDeviceName();
            }
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
