/*
 * Receives the meter's device info on success; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import com.ttlock.bl.sdk.meter.model.DeviceInfo;

public interface GetDeviceInfoCallback extends WaterMeterCallback {
    void onGetSuccess(DeviceInfo deviceInfo);
}
