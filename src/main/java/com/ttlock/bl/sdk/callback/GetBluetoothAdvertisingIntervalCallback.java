/*
 * Callback that receives a lock's Bluetooth advertising interval as a double once the read
 * succeeds.
 */
package com.ttlock.bl.sdk.callback;

public interface GetBluetoothAdvertisingIntervalCallback extends LockCallback {
    void onGetSuccess(double interval);
}
