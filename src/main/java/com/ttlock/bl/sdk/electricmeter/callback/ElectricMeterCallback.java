/*
 * Base of the electric meter callbacks: every operation can fail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterError;

public interface ElectricMeterCallback {
    void onFail(ElectricMeterError error);
}
