/*
 * Base of the water meter callbacks: every operation can fail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;

public interface WaterMeterCallback {
    void onFail(WaterMeterError error);
}
