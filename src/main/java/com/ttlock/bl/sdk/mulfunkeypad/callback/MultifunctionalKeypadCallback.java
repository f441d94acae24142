/*
 * Base of the keypad callbacks: every operation can fail.
 */
package com.ttlock.bl.sdk.mulfunkeypad.callback;

import com.ttlock.bl.sdk.mulfunkeypad.model.MultifunctionalKeypadError;

public interface MultifunctionalKeypadCallback {
    void onKeypadFail(MultifunctionalKeypadError error);
}
