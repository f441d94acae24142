/*
 * Called when the meter is reset; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ResetCallback extends WaterMeterCallback {
    void onResetSuccess();
}
