/*
 * Kinds of NFC lock operation a session can run, plus NONE.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

public enum NfcOperationType {
    NONE,
    INIT_LOCK,
    UNLOCK,
    LOCK,
    GET_SWITCH_STATE,
    RESET_LOCK
}
