/*
 * Why a keypad operation failed.
 */
package com.ttlock.bl.sdk.mulfunkeypad.model;

/**
 * Unlike the sensor errors, these carry no code. The client chooses FAILED for a nonzero status
 * and DATA_FORMAT_ERROR for a malformed answer.
 */
public enum MultifunctionalKeypadError {
    FAILED("The keypad refused the operation"),
    DATA_FORMAT_ERROR("Invalid answer from the keypad"),
    NO_RESPONSE("No answer from the keypad"),
    CONNECT_FAIL("The keypad disconnected");

    private final String description;

    MultifunctionalKeypadError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
