/*
 * Adding presence sensors on a lock: the lock's side of the sensor call.
 */
package com.ttlock.bl.sdk.callback;

public interface AddHumanPresenceSensorLockCallback extends LockCallback {
    void onAddSuccess();
}
