/*
 * Callback for NFC init; success carries the lock's name, MAC and data.
 */
package com.ttlock.bl.sdk.nfc.callback;

import com.ttlock.bl.sdk.nfc.model.NfcInitResult;

public interface NfcInitCallback extends NfcCallback {
    void onInitSuccess(NfcInitResult result);
}
