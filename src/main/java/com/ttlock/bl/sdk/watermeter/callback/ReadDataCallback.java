/*
 * Called when data is read; no data is passed here.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface ReadDataCallback extends WaterMeterCallback {
    void onReadSuccess();
}
