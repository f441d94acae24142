/*
 * Called when total usage is set; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface SetTotalUsageCallback extends WaterMeterCallback {
    void onSetSuccess();
}
