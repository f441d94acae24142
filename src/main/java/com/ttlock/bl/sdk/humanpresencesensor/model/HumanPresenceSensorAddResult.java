/*
 * What adding a sensor reports: its sensitivity and its device information.
 */
package com.ttlock.bl.sdk.humanpresencesensor.model;

import com.ttlock.bl.sdk.entity.FirmwareInfo;

public class HumanPresenceSensorAddResult extends FirmwareInfo {
    private int sensitivityValue;

    public int getSensitivityValue() {
        return sensitivityValue;
    }

    public void setSensitivityValue(int sensitivityValue) {
        this.sensitivityValue = sensitivityValue;
    }
}
