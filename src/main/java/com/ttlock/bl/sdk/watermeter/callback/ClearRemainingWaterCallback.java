/*
 * Called when remaining water is cleared; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ClearRemainingWaterCallback extends WaterMeterCallback {
    void onClearSuccess();
}
