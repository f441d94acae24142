/*
 * Callback for setting the Bluetooth advertising interval; success reports no value back.
 */
package com.ttlock.bl.sdk.callback;

public interface SetBluetoothAdvertisingIntervalCallback extends LockCallback {

    void onSetSuccess();

}
