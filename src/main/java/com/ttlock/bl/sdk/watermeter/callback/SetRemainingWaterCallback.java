/*
 * Called when remaining water is set; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetRemainingWaterCallback extends WaterMeterCallback {
    void onSetSuccess();
}
