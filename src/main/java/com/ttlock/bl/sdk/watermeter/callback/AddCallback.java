/*
 * Receives the added meter's info on success; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import com.ttlock.bl.sdk.watermeter.model.WaterMeterInfo;

public interface AddCallback extends WaterMeterCallback {
    void onAddSuccess(WaterMeterInfo waterMeterInfo);
}
