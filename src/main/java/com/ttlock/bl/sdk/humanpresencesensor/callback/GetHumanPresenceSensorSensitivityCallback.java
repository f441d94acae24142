/*
 * Callback for reading the sensor's sensitivity, reported as an int.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

public interface GetHumanPresenceSensorSensitivityCallback extends HumanPresenceSensorCallback {
    void onGetSensitivitySuccess(int sensitivity);
}
