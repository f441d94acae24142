/*
 * Called when the meter is deleted; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface DeleteCallback extends WaterMeterCallback {
    void onDeleteSuccess();
}
