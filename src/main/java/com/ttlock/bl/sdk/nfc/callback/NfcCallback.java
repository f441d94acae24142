/*
 * Failure method shared by every NFC lock operation's callback.
 */
package com.ttlock.bl.sdk.nfc.callback;

import com.ttlock.bl.sdk.nfc.NfcPassiveLockError;

public interface NfcCallback {
    void onFail(NfcPassiveLockError error);
}
