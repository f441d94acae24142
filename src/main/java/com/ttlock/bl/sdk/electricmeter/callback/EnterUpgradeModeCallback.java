/*
 * Told once the meter has entered upgrade mode, or of failure.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface EnterUpgradeModeCallback extends ElectricMeterCallback {
    void onEnterUpgradeModeSuccess();
}
