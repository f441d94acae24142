/*
 * Told once a recharge succeeds; failures arrive through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface ChargeCallback extends ElectricMeterCallback {
    void onChargeSuccess();
}
