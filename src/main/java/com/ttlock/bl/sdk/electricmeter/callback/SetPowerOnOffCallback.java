/*
 * Told once the meter's power is switched on or off.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface SetPowerOnOffCallback extends ElectricMeterCallback {
    void onSetPowerOnOffSuccess();
}
