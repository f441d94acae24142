/*
 * Reports a finished add with the bound meter's details, or a failure.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterInfo;

public interface AddCallback extends ElectricMeterCallback {
    void onAddSuccess(ElectricMeterInfo electricMeterInfo);
}
