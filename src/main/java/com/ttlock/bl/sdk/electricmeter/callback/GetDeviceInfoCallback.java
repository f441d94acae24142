/*
 * Gets the meter's DeviceInfo on success, or an error through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

import com.ttlock.bl.sdk.meter.model.DeviceInfo;

public interface GetDeviceInfoCallback extends ElectricMeterCallback {
    void onGetSuccess(DeviceInfo deviceInfo);
}
