package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

/**
 * Base of every lock operation's callback.
 */
public interface LockCallback {
    void onFail(LockError error);
}
