/*
 * Called when the feature value is read; no value is passed.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface GetFeatureValueCallback extends WaterMeterCallback {
    void onGetFeatureValueSuccess();
}
