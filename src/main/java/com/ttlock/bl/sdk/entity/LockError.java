/*
 * The fixed reasons a lock operation can fail, each with an unchanging English description that is
 * passed to LockCallback.onFail.
 */
package com.ttlock.bl.sdk.entity;

public enum LockError {
    DATA_FORMAT_ERROR("invalid parameter or lock data"),
    DATA_ALREADY_EXIST("the data already exists on the lock"),
    FAILED("the lock refused the operation"),
    LOCK_CONNECT_FAIL("the lock disconnected"),
    NO_RESPONSE("no answer from the lock");

    /**
     * Set once per constant and never changed afterwards.
     */
    private final String description;

    LockError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
