/*
 * Told once the server address and port are configured on the meter.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface ConfigServerCallback extends ElectricMeterCallback {
    void onConfigSuccess();
}
