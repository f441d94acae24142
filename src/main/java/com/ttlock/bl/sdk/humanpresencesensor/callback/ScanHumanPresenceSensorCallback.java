/*
 * Callback that receives each scanned presence sensor as a scan model.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorScanModel;

public interface ScanHumanPresenceSensorCallback extends HumanPresenceSensorCallback {
    void onScanSuccess(HumanPresenceSensorScanModel model);
}
