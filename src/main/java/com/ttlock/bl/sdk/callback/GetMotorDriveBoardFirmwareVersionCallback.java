/*
 * Callback that receives the motor drive board firmware version as a string on success.
 */
package com.ttlock.bl.sdk.callback;

public interface GetMotorDriveBoardFirmwareVersionCallback extends LockCallback {
    void onGetSuccess(String firmwareVersion);
}
