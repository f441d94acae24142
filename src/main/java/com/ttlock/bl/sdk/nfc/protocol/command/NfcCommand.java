/*
 * Maps each lock command to its code byte; fromCode does the reverse lookup with a linear scan
 * over all constants.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

/**
 * Command codes, byte 4 of a frame.
 */
public enum NfcCommand {
    WAKE_UP(0x01),
    QUERY_VERSION(0x10),
    QUERY_LOCK_INFO(0x11),
    SET_AES_KEY(0x12),
    SET_COMMUNICATION_TOKEN(0x13),
    USER_LOGIN_REQUEST(0x20),
    ADMIN_LOGIN_REQUEST(0x21),
    LOGIN_CONFIRM(0x22),
    UNLOCK(0x30),
    LOCK(0x31),
    QUERY_LOCK_STATE(0x32),
    FACTORY_RESET(0x40);

    private final int code;

    NfcCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NfcCommand fromCode(int code) {
        for (NfcCommand command : values()) {
            if (command.code == code) {
                return command;
            }
        }
        // An unknown code gives null rather than a fallback constant, so callers must check before
        // using the result.
        return null;
    }
}
