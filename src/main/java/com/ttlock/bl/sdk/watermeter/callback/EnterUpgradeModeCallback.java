/*
 * Called when upgrade mode is entered; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface EnterUpgradeModeCallback extends WaterMeterCallback {
    void onEnterUpgradeModeSuccess();
}
