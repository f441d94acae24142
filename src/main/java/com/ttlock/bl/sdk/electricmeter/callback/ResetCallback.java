/*
 * Told once a meter reset succeeds; failures arrive through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface ResetCallback extends ElectricMeterCallback {
    void onResetSuccess();
}
