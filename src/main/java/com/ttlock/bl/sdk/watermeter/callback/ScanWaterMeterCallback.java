/*
 * Hears of each water meter a scan finds.
 */
package com.ttlock.bl.sdk.watermeter.callback;

import com.ttlock.bl.sdk.base.ScanDeviceCallback;

public interface ScanWaterMeterCallback extends ScanDeviceCallback {
}
