/*
 * Base of the door sensor callbacks: every request can fail.
 */
package com.ttlock.bl.sdk.standalonedoorsensor.callback;

import com.ttlock.bl.sdk.standalonedoorsensor.model.StandaloneDoorSensorError;

public interface StandaloneDoorSensorCallback {
    void onFail(StandaloneDoorSensorError error);
}
