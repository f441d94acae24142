/*
 * The server's upgrade info: {"errcode":0,"errmsg":"","needUpgrade":1,"firmwarePackage":"{\"url\":...}"}.
 * needUpgrade is 0 (up to date), 1 (upgrade) or 2 (unknown).
 */
package com.ttlock.bl.sdk.dfu.model;

import com.ttlock.bl.sdk.entity.ServerError;

public class DeviceUpgradeInfo extends ServerError {
    private int needUpgrade;
    public String firmwarePackage;

    public boolean isApiSuccess() {
        return isSuccess();
    }

    public String getErrorMessage() {
        return getErrmsg();
    }

    public boolean isNeedUpgrade() {
        return needUpgrade == 1;
    }

    public boolean isUpgradeStatusUnknown() {
        return needUpgrade == 2;
    }
}
