/*
 * Runs a low-latency Bluetooth LE scan filtered to one service UUID and turns recognised results
 * into HumanPresenceSensorScanModel objects. One eagerly created instance lazily builds the
 * adapter, LE scanner and a single ScanCallback, and reuses them for every start and stop. Results
 * go to the callback held by SessionHolder rather than the one passed to startScan, so
 * SessionHolder's callback must be set first, as HumanPresenceSensorManager.startScan does.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.ttlock.bl.sdk.humanpresencesensor.callback.ScanHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.device.HumanPresenceSensor;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorScanModel;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

class HumanPresenceSensorScanner {

    private static HumanPresenceSensorScanner instance = new HumanPresenceSensorScanner();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;

    /**
     * Each piece is created only once. getBluetoothLeScanner can return null, for example when
     * Bluetooth is off, so a null scanner is tried again on the next call.
     */
    private void initScanner() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (leScanner == null && bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    LogUtil.w("human sensor scan failed:" + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleScanResult(result);
                }
            };
        }
    }

    /**
     * Does nothing if no scan was ever prepared. Android needs the same ScanCallback object for
     * stopScan as for startScan, which is why it is kept in a field.
     */
    public void stopScan() {
        if (scanCallback != null && leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
    }

    public static HumanPresenceSensorScanner getInstance() {
        return instance;
    }

    /**
     * Results that HumanPresenceSensor does not recognise, or that arrive when no scan callback is
     * set, are dropped. scanTime is the phone's wall clock in milliseconds at receipt.
     */
    private void handleScanResult(ScanResult scanResult) {
        HumanPresenceSensor sensor = new HumanPresenceSensor(scanResult);
        if (!sensor.isHumanPresenceSensor()) {
            return;
        }
        ScanHumanPresenceSensorCallback callback = SessionHolder.getInstance().getScanCallback();
        if (callback == null) {
            return;
        }
        HumanPresenceSensorScanModel model = new HumanPresenceSensorScanModel();
        model.setName(sensor.getName());
        model.setMac(sensor.getAddress());
        model.setRssi(sensor.getRssi());
        model.setHasHumanPresence(sensor.isHasHumanPresence());
        model.setScanTime(System.currentTimeMillis());
        callback.onScanSuccess(model);
    }

    public void startScan(ScanHumanPresenceSensorCallback callback) {
        initScanner();
        // With no LE scanner the call only logs and returns, so the app callback never hears of
        // it.
        if (leScanner == null) {
            LogUtil.w("BT le scanner not available");
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("00001310-0000-1000-8000-00805f9b34fb"))
                .build();
        scanFilters.add(scanFilter);

        leScanner.startScan(scanFilters, settings, scanCallback);
    }
}
