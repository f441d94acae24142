/*
 * The switch state of a passive NFC lock: locked, unlocked or unknown.
 */
package com.ttlock.bl.sdk.nfc;

public enum NfcLockSwitchState {
    LOCKED,
    UNLOCKED,
    UNKNOWN
}
