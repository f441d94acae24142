/*
 * Callback for locking, with charging progress besides success or failure.
 */
package com.ttlock.bl.sdk.nfc.callback;

public interface NfcLockCallback extends NfcCallback {
    void onChargingProgress(int progress);

    void onLockSuccess();
}
