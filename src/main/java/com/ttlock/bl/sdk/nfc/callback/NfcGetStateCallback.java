/*
 * Callback for reading a lock's switch state over NFC.
 */
package com.ttlock.bl.sdk.nfc.callback;

import com.ttlock.bl.sdk.nfc.NfcLockSwitchState;

public interface NfcGetStateCallback extends NfcCallback {
    void onGetStateSuccess(NfcLockSwitchState state);
}
