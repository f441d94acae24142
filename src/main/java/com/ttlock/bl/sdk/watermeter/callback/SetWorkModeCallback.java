/*
 * Called when the work mode is set; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetWorkModeCallback extends WaterMeterCallback {
    void onSetWorkModeSuccess();
}
