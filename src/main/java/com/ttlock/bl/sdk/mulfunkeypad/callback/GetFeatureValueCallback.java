/*
 * Callback that receives a keypad's feature value string once a feature-value query succeeds.
 */
package com.ttlock.bl.sdk.mulfunkeypad.callback;

public interface GetFeatureValueCallback extends MultifunctionalKeypadCallback {
    void onGetFeatureValueSuccess(String featureValue);
}
