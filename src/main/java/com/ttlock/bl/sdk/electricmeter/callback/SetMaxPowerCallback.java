/*
 * Told once the maximum power limit is set, or of failure.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface SetMaxPowerCallback extends ElectricMeterCallback {
    void onSetMaxPowerSuccess();
}
