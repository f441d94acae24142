/*
 * Callback for a sensor setting whose success carries no data.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

public interface SetHumanPresenceSensorCallback extends HumanPresenceSensorCallback {
    void onSuccess();
}
