/*
 * Hears of each electric meter a scan finds.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

import com.ttlock.bl.sdk.base.ScanDeviceCallback;

public interface ScanElectricMeterCallback extends ScanDeviceCallback {
}
