/*
 * Told once a data read succeeds; the success call carries no data.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface ReadDataCallback extends ElectricMeterCallback {
    void onReadSuccess();
}
