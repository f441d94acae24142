package com.ttlock.bl.sdk.nfc.model;

/**
 * The user token an operation used and the one the lock takes on after it, both Base64.
 */
public class NfcPassiveLockToken {
    private final String currentToken;
    private final String nextUserToken;

    public NfcPassiveLockToken(String currentToken, String nextUserToken) {
        this.currentToken = currentToken;
        this.nextUserToken = nextUserToken;
    }
}
