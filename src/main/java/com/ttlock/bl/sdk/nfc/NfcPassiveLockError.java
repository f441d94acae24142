package com.ttlock.bl.sdk.nfc;

/**
 * Lock status codes (byte 0 of a reply payload) and the errors the phone side finds itself.
 */
public enum NfcPassiveLockError {
    TOKEN(0x01),
    NOT_IN_SETTING_MODE(0x02),
    CRC(0x03),
    DECRYPTION(0x04),
    UNKNOWN(0xFF),
    NFC_SYSTEM_UNAVAILABLE(0x100),
    NFC_DISCONNECT(0x101);

    private final int code;

    NfcPassiveLockError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NfcPassiveLockError fromCode(int code) {
        for (NfcPassiveLockError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
