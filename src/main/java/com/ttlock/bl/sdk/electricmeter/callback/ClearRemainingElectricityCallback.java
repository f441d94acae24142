/*
 * Told once the remaining electricity is cleared; failures through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface ClearRemainingElectricityCallback extends ElectricMeterCallback {
    void onClearSuccess();
}
