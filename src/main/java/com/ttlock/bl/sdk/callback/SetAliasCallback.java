/*
 * Callback for setting an alias: success carries no data, and failure delivers a LockError through
 * the inherited onFail.
 */
package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface SetAliasCallback extends LockCallback {

    /**
     * execute success
     */
    void onSetAliasSuccess();

    /**
     * execute failed
     *
     * @param error error
     */
    @Override
    void onFail(LockError error);
}
