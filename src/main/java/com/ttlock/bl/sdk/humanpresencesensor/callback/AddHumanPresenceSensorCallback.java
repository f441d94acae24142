/*
 * Adding a sensor goes through the lock first, so it can fail on either side; on success it
 * reports the sensor's sensitivity and firmware.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorAddResult;

public interface AddHumanPresenceSensorCallback extends HumanPresenceSensorCallback {
    void onAddSuccess(HumanPresenceSensorAddResult result);

    void onLockFail(LockError error);
}
