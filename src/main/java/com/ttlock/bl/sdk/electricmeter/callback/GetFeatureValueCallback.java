/*
 * Told once the feature value is read; the success call carries no value.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface GetFeatureValueCallback extends ElectricMeterCallback {
    void onGetFeatureValueSuccess();
}
