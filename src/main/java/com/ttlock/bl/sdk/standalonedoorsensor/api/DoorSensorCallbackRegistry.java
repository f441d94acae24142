/*
 * Keeps one pending door-sensor operation callback at a time behind a single shared instance, plus
 * separate slots for the connect and scan callbacks. A caller registers its callback under a
 * request code before starting an operation. While one is held, a new registration is refused and
 * told the sensor is busy. The response handler later calls takeCallback to remove and receive it,
 * which frees the slot for the next operation.
 */
package com.ttlock.bl.sdk.standalonedoorsensor.api;

import android.util.SparseArray;

import com.ttlock.bl.sdk.standalonedoorsensor.callback.ConnectCallback;
import com.ttlock.bl.sdk.standalonedoorsensor.callback.ScanStandaloneDoorSensorCallback;
import com.ttlock.bl.sdk.standalonedoorsensor.callback.StandaloneDoorSensorCallback;
import com.ttlock.bl.sdk.standalonedoorsensor.model.StandaloneDoorSensorError;

final class DoorSensorCallbackRegistry {
    private ScanStandaloneDoorSensorCallback scanCallback = null;
    private SparseArray<StandaloneDoorSensorCallback> callbacks;
    private ConnectCallback connectCallback = null;

    private static final class SingletonHolder {
        private static final DoorSensorCallbackRegistry INSTANCE = new DoorSensorCallbackRegistry();
    }

    public static DoorSensorCallbackRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    public ConnectCallback getConnectCallback() {
        return connectCallback;
    }

    /**
     * Returns 0 when nothing is pending, so a request code of 0 cannot be told apart from an empty
     * registry.
     */
    public int getFirstKey() {
        if (this.callbacks.size() == 0) {
            return 0;
        } else {
            return this.callbacks.keyAt(0);
        }
    }

    private DoorSensorCallbackRegistry() {
        this.callbacks = new SparseArray<>(1);
        this.callbacks.clear();
    }

    /**
     * Returns true when the registration is refused: the new callback gets
     * onFail(DOOR_SENSOR_IS_BUSY) and the held one stays. False means the callback was stored.
     */
    public boolean registerCallback(int requestCode, StandaloneDoorSensorCallback callback) {
        if (this.callbacks.size() > 0) {
            this.notifyBusy(callback);
            return true;
        } else {
            this.callbacks.put(requestCode, callback);
        }
        return false;
    }

    public StandaloneDoorSensorCallback takeCallback() {
        if (this.callbacks.size() == 0) {
            return null;
        } else {
            int requestCode = this.callbacks.keyAt(0);
            StandaloneDoorSensorCallback callback = this.callbacks.get(requestCode);
            // A null value stored under the key leaves the entry in place, so the slot stays
            // occupied.
            if (callback != null) {
                this.callbacks.clear();
            }

            return callback;
        }
    }

    private void notifyBusy(StandaloneDoorSensorCallback callback) {
        callback.onFail(StandaloneDoorSensorError.DOOR_SENSOR_IS_BUSY);
    }
}
