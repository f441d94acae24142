/*
 * Callback that receives the Wi-Fi module firmware version as a string on success.
 */
package com.ttlock.bl.sdk.callback;

public interface GetWifiFirmwareVersionCallback extends LockCallback {
    void onGetSuccess(String wifiFirmwareVersion);
}
