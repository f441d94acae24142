package com.ttlock.bl.sdk.nfc.callback;

public interface NfcUnlockCallback extends NfcCallback {
    /** The lock charges from the phone's field; progress runs up to 100. */
    void onChargingProgress(int progress);

    /** nfcData: Base64 JSON of the lock MAC and the user tokens now in force. */
    void onUnlockSuccess(String nfcData);
}
