/*
 * Called when the APN is configured; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ConfigApnCallback extends WaterMeterCallback {
    void onConfigSuccess();
}
