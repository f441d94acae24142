/*
 * Offers the public entry point for human presence sensor operations such as scanning, adding,
 * sensitivity and LED settings, upgrade mode, delete, clear and Bluetooth setup. Each method
 * passes its arguments unchanged to one HumanPresenceSensorManager owned by the single instance.
 * That instance is created lazily through a holder class and returned by getDefault.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import android.app.Activity;
import android.content.Context;

import com.ttlock.bl.sdk.humanpresencesensor.callback.AddHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ClearHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.DeleteHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.GetHumanPresenceSensorSensitivityCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ScanHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.SetHumanPresenceSensorCallback;

public class HumanPresenceSensorClient {
    /**
     * Every call goes to this manager, so all users of getDefault share its state.
     */
    private final HumanPresenceSensorManager mApi = new HumanPresenceSensorManager();

    /**
     * The holder class is initialized on first call, and the JVM makes that creation happen
     * exactly once, even across threads.
     */
    public static HumanPresenceSensorClient getDefault() {
        return SingletonHolder.instance;
    }

    public void startScan(ScanHumanPresenceSensorCallback callback) {
        mApi.startScan(callback);
    }

    public void stopScan() {
        // Forwards to stopScanAndClearCallbacks rather than a plain stop.
        mApi.stopScanAndClearCallbacks();
    }

    public void add(String mac, String lockData, AddHumanPresenceSensorCallback callback) {
        mApi.addSensor(mac, lockData, callback);
    }

    public void getSensitivity(String mac, GetHumanPresenceSensorSensitivityCallback callback) {
        mApi.getSensitivity(mac, callback);
    }

    public void setSensitivity(String mac, int sensitivityValue, SetHumanPresenceSensorCallback callback) {
        mApi.setSensitivity(mac, sensitivityValue, callback);
    }

    public void setLedLight(String mac, int ledLightStatus, SetHumanPresenceSensorCallback callback) {
        mApi.setLedLight(mac, ledLightStatus, callback);
    }

    public void enterUpgradeMode(String mac, EnterUpgradeModeCallback callback) {
        mApi.enterUpgradeMode(mac, callback);
    }

    public void delete(String lockMac, String lockData, DeleteHumanPresenceSensorCallback callback) {
        mApi.deleteSensor(lockMac, lockData, callback);
    }

    public void clear(String macAddress, ClearHumanPresenceSensorCallback callback) {
        mApi.clearSensors(macAddress, callback);
    }

    public boolean isBLEEnabled(Context context) {
        return mApi.isBluetoothEnabled(context);
    }

    public void requestBleEnable(Activity activity) {
        mApi.requestBluetoothEnable(activity);
    }

    public void prepareBTService(Context context) {
        mApi.initBluetooth(context);
    }

    public void stopBTService() {
        mApi.stopBluetoothService();
    }

    /**
     * Loaded only when getDefault first reads instance, which delays creating the client and its
     * manager.
     */
    private abstract static class SingletonHolder {
        private static final HumanPresenceSensorClient instance = new HumanPresenceSensorClient();
    }

    /**
     * A private constructor keeps getDefault as the only way to obtain a client.
     */
    private HumanPresenceSensorClient() {
    }
}
