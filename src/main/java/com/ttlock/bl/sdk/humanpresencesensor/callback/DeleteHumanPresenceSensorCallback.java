/*
 * Deleting a sensor is done on the lock, so its failure is a lock error.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface DeleteHumanPresenceSensorCallback extends HumanPresenceSensorCallback {
    void onSuccess();

    void onLockFail(LockError error);
}
