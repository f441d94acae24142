/*
 * Told once the pay mode and price are set on the meter.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface SetWorkModeCallback extends ElectricMeterCallback {
    void onSetWorkModeSuccess();
}
