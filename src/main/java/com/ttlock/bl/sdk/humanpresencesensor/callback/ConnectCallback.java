/*
 * Runs once a sensor is connected and ready for the session's first command.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

import com.ttlock.bl.sdk.humanpresencesensor.device.HumanPresenceSensor;

public interface ConnectCallback {
    void onConnectSuccess(HumanPresenceSensor device);
}
