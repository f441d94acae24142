/*
 * Called when the server is configured; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ConfigServerCallback extends WaterMeterCallback {
    void onConfigSuccess();
}
