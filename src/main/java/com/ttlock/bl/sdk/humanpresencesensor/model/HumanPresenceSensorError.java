/*
 * Why a sensor operation failed. A sensor's answer carries a nonzero result byte as the code; the
 * rest are found by the SDK itself.
 */
package com.ttlock.bl.sdk.humanpresencesensor.model;

public enum HumanPresenceSensorError {
    FAIL(0x01, "The sensor refused the operation"),
    INVALID_CMD_CODE(0x02, "Unknown command"),
    DECRYPT_FAIL(0x03, "Decryption failed"),
    INVALID_PARAM(0x04, "Invalid parameter"),
    WRONG_CRC(0x05, "Wrong checksum"),
    NO_RESPONSE(0x06, "No answer from the sensor"),
    DISCONNECT(0x07, "The sensor disconnected");

    private final int code;
    private final String description;

    HumanPresenceSensorError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * The error for a result code; an unknown code is FAIL.
     */
    public static HumanPresenceSensorError getInstance(int code) {
        for (HumanPresenceSensorError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return FAIL;
    }

    public String getDescription() {
        return description;
    }
}
