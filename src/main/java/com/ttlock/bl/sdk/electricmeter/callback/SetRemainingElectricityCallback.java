/*
 * Told once the remaining electricity is set; failures through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface SetRemainingElectricityCallback extends ElectricMeterCallback {
    void onSetSuccess();
}
