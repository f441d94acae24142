/*
 * Callback for factory reset over NFC: success, or the shared failure.
 */
package com.ttlock.bl.sdk.nfc.callback;

public interface NfcResetCallback extends NfcCallback {
    void onResetSuccess();
}
