/*
 * Called once the keypad has switched to DFU mode.
 */
package com.ttlock.bl.sdk.mulfunkeypad.callback;

public interface EnterDfuModeCallback extends MultifunctionalKeypadCallback {
    void onEnterDfuModeSuccess();
}
