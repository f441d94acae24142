/*
 * Told once the meter's APN is configured; failures through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface ConfigApnCallback extends ElectricMeterCallback {
    void onConfigSuccess();
}
