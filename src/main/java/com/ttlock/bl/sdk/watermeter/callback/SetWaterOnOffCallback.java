/*
 * Called when water is switched; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetWaterOnOffCallback extends WaterMeterCallback {
    void onSetSuccess();
}
