/*
 * Front end for human presence sensor work. Lock-side requests (add, delete or clear a sensor on a
 * lock) are passed to TTLockClient, and sensor-side requests (sensitivity, LED, upgrade mode) go
 * over the sensor's own Bluetooth session. Sensor requests all follow one path: validate, register
 * the callback in SessionHolder under a numeric slot, then connectSensor stops scanning, stores a
 * ConnectParam in ParamStore and connects by MAC. Adding a sensor chains both sides: the lock step
 * runs first, then the lock link is torn down and the sensor is connected with slot 1.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.AddHumanPresenceSensorLockCallback;
import com.ttlock.bl.sdk.callback.ClearHumanPresenceSensorLockCallback;
import com.ttlock.bl.sdk.callback.DeleteHumanPresenceSensorLockCallback;
import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.humanpresencesensor.callback.AddHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ClearHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.DeleteHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.GetHumanPresenceSensorSensitivityCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.HumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ScanHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.SetHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.model.ConnectParam;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorError;
import com.ttlock.bl.sdk.util.EncryptionUtil;

class HumanPresenceSensorManager {

    void initBluetooth(Context context) {
        GattCallbackHelper.getInstance().prepare(context);
        TTLockClient.getDefault().prepareBTService(context);
    }

    boolean isBluetoothEnabled(Context context) {
        return TTLockClient.getDefault().isBLEEnabled(context);
    }

    void requestBluetoothEnable(Activity activity) {
        TTLockClient.getDefault().requestBleEnable(activity);
    }

    /**
     * Called before every new sensor connection, so an earlier scan or session is stopped first.
     */
    void stopScanAndClearCallbacks() {
        HumanPresenceSensorScanner.getInstance().stopScan();
        SessionHolder.getInstance().stop();
    }

    /**
     * Unlike stopScanAndClearCallbacks, this also stops the GATT service and releases the session
     * before stopping it.
     */
    void stopBluetoothService() {
        GattCallbackHelper.getInstance().stopBTService();
        HumanPresenceSensorScanner.getInstance().stopScan();
        SessionHolder.getInstance().release();
        SessionHolder.getInstance().stop();
    }

    void setSensitivity(String sensorMac, int sensitivity, SetHumanPresenceSensorCallback callback) {
        sendCommand(sensorMac, 2, sensitivity, 0, callback);
    }

    /**
     * Results are delivered to the callback stored in SessionHolder, so it is stored before
     * scanning starts.
     */
    void startScan(ScanHumanPresenceSensorCallback callback) {
        SessionHolder.getInstance().setScanCallback(callback);
        HumanPresenceSensorScanner.getInstance().startScan(callback);
    }

    /**
     * With a null callback this returns silently. Empty MAC or lock data, or lock data that
     * EncryptionUtil cannot parse, reports DATA_FORMAT_ERROR before any Bluetooth work.
     */
    void addSensor(String sensorMac, String lockData, AddHumanPresenceSensorCallback callback) {
        if (TextUtils.isEmpty(sensorMac) || TextUtils.isEmpty(lockData) || callback == null) {
            if (callback != null) {
                callback.onLockFail(LockError.DATA_FORMAT_ERROR);
            }
            return;
        }
        if (EncryptionUtil.parseLockData(lockData) == null) {
            callback.onLockFail(LockError.DATA_FORMAT_ERROR);
            return;
        }
        // Registered in slot 1, the same slot requestTempKeyAfterAdd passes when it connects the
        // sensor.
        SessionHolder.getInstance().setCallback(1, callback);
        TTLockClient.getDefault().addHumanPresenceSensor(sensorMac, lockData,
                new AddHumanPresenceSensorLockCallback() {
                    @Override
                    public void onAddSuccess() {
                        requestTempKeyAfterAdd(sensorMac);
                    }

                    @Override
                    public void onFail(LockError error) {
                        // A sensor the lock already holds is treated like a fresh add, so
                        // re-adding still moves on to the sensor step.
                        if (error == LockError.DATA_ALREADY_EXIST) {
                            requestTempKeyAfterAdd(sensorMac);
                            return;
                        }
                        // Any other error releases the session and reports the lock error.
                        SessionHolder.getInstance().release();
                        callback.onLockFail(error);
                    }
                });
    }

    /**
     * Every lock-side callback, lock scan and lock connection is dropped before the sensor is
     * connected. Sensitivity and LED are passed as zero.
     */
    private void requestTempKeyAfterAdd(String sensorMac) {
        TTLockClient.getDefault().clearAllCallback();
        TTLockClient.getDefault().stopScanLock();
        TTLockClient.getDefault().disconnect();
        stopScanAndClearCallbacks();
        connectSensor(sensorMac, 1, 0, 0);
    }

    /**
     * Pass-through to the lock with no SessionHolder slot, and the same shape is used by
     * clearSensors. Unlike addSensor, lock data is only checked for emptiness, not parsed.
     */
    void deleteSensor(String lockMac, String lockData, DeleteHumanPresenceSensorCallback callback) {
        if (TextUtils.isEmpty(lockMac) || TextUtils.isEmpty(lockData) || callback == null) {
            if (callback != null) {
                callback.onLockFail(LockError.DATA_FORMAT_ERROR);
            }
            return;
        }
        TTLockClient.getDefault().deleteHumanPresenceSensor(lockMac, lockData,
                new DeleteHumanPresenceSensorLockCallback() {
                    @Override
                    public void onDeleteSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFail(LockError error) {
                        callback.onLockFail(error);
                    }
                });
    }

    void clearSensors(String lockMac, ClearHumanPresenceSensorCallback callback) {
        if (TextUtils.isEmpty(lockMac) || callback == null) {
            if (callback != null) {
                callback.onLockFail(LockError.DATA_FORMAT_ERROR);
            }
            return;
        }
        TTLockClient.getDefault().clearHumanPresenceSensors(lockMac,
                new ClearHumanPresenceSensorLockCallback() {
                    @Override
                    public void onClearSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFail(LockError error) {
                        callback.onLockFail(error);
                    }
                });
    }

    /**
     * Uses checkParams directly rather than sendCommand, so no range check applies. The callback
     * goes in slot 3 with zero values.
     */
    void getSensitivity(String sensorMac, GetHumanPresenceSensorSensitivityCallback callback) {
        if (!checkParams(sensorMac, callback)) {
            return;
        }
        SessionHolder.getInstance().setCallback(3, callback);
        connectSensor(sensorMac, 3, 0, 0);
    }

    /**
     * Only the LED value is forwarded. Because command 4 is not 2, the 0..5 sensitivity check is
     * skipped.
     */
    void setLedLight(String sensorMac, int ledLight, SetHumanPresenceSensorCallback callback) {
        sendCommand(sensorMac, 4, 0, ledLight, callback);
    }

    void enterUpgradeMode(String sensorMac, EnterUpgradeModeCallback callback) {
        sendCommand(sensorMac, 5, 0, 0, callback);
    }

    private void sendCommand(String sensorMac, int command, int sensitivity, int ledLight,
                             HumanPresenceSensorCallback callback) {
        if (!checkParams(sensorMac, callback)) {
            return;
        }
        // sensitivity must be within 0..5
        if (command == 2 && (sensitivity < 0 || sensitivity > 5)) {
            // Example: a sensitivity of 6 or -1 ends here with INVALID_PARAM, before any callback
            // is registered or connection made.
            callback.onSensorFail(HumanPresenceSensorError.INVALID_PARAM);
            return;
        }
        SessionHolder.getInstance().setCallback(command, callback);
        connectSensor(sensorMac, command, sensitivity, ledLight);
    }

    /**
     * Returns false when the call must stop. A null callback leaves nothing to report to, so it
     * returns silently; an empty MAC with a callback reports INVALID_PARAM.
     */
    private boolean checkParams(String sensorMac, HumanPresenceSensorCallback callback) {
        if (TextUtils.isEmpty(sensorMac) || callback == null) {
            if (callback != null) {
                callback.onSensorFail(HumanPresenceSensorError.INVALID_PARAM);
            }
            return false;
        }
        return true;
    }

    /**
     * Sensor and lock scans are stopped first. The MAC, sensitivity and LED values are then stored
     * as ParamStore's ConnectParam before connect(sensorMac) is called.
     */
    private void connectSensor(String sensorMac, int command, int sensitivity, int ledLight) {
        stopScanAndClearCallbacks();
        TTLockClient.getDefault().stopScanLock();
        ConnectParam param = new ConnectParam();
        param.sensorMac = sensorMac;
        param.sensitivityValue = sensitivity;
        param.ledLightValue = ledLight;
        ParamStore.getInstance().setConnectParam(param);
        ParamStore.getInstance().connect(sensorMac);
    }
}
