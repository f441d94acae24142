package com.ttlock.bl.sdk.base;

/**
 * Hears of each device that a BaseScanManager scan finds.
 */
public interface ScanDeviceCallback {
    void onScan(WirelessDevice device);

    void onScanFailed(int errorCode);
}
