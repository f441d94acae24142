/*
 * Clearing the sensors is done on the lock, so its failure is a lock error.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface ClearHumanPresenceSensorCallback extends HumanPresenceSensorCallback {
    void onSuccess();

    void onLockFail(LockError error);
}
