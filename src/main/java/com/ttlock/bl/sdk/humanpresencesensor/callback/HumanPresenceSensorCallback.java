/*
 * Base of the presence sensor callbacks: every operation can fail on the sensor's side.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorError;

public interface HumanPresenceSensorCallback {
    void onSensorFail(HumanPresenceSensorError error);
}
