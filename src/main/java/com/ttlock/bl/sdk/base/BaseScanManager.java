/*
 * Runs one Bluetooth LE scan at a time, filtered to a single service UUID, and wraps each result
 * in a WirelessDevice for the caller's ScanDeviceCallback. startScan gets the default adapter's LE
 * scanner, stops any scan this manager still holds, and then starts a low-latency scan. stopScan
 * ends the scan through the stored scanner and callback pair.
 */
package com.ttlock.bl.sdk.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Collections;

/**
 * Scans for devices that advertise one service UUID.
 */
public class BaseScanManager {
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;

    /**
     * With no adapter, or no LE scanner (for example while Bluetooth is off), this fails at once
     * with SCAN_FAILED_INTERNAL_ERROR and starts nothing.
     */
    public void startScan(String serviceUUID, final ScanDeviceCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            LogUtil.w("BT le scanner not available");
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // The old scan is stopped before scanCallback is replaced, because stopping needs the same
        // callback object that started the scan.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onScan(new WirelessDevice(result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onScanFailed(errorCode);
            }
        };
        // ParcelUuid.fromString throws on a malformed UUID string.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        leScanner.startScan(Collections.singletonList(filter), settings, scanCallback);
    }

    public void stopScan() {
        if (leScanner != null && scanCallback != null) {
            leScanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }
}
