/*
 * Upgrades a human presence sensor by putting it into upgrade mode over Bluetooth and, on success,
 * starting the transfer with nordicDfu. Any sensor error goes to notifyError with code 3 and the
 * error's description. It overrides neither needReadFeatureValueAfterDfu nor
 * readFeatureValueAfterDfu, so it adds no feature read of its own after the upgrade.
 */
package com.ttlock.bl.sdk.dfu.handler;

import com.ttlock.bl.sdk.dfu.BaseDfuHandler;
import com.ttlock.bl.sdk.dfu.DeviceType;
import com.ttlock.bl.sdk.humanpresencesensor.HumanPresenceSensorClient;
import com.ttlock.bl.sdk.humanpresencesensor.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorError;
import com.ttlock.bl.sdk.net.ResponseService;

public class HumanPresenceSensorDfuHandler extends BaseDfuHandler {

    @Override
    protected void enterDfuMode() {
        HumanPresenceSensorClient.getDefault().prepareBTService(context);
        HumanPresenceSensorClient.getDefault().enterUpgradeMode(deviceModel.getDeviceMac(), new EnterUpgradeModeCallback() {
            @Override
            public void onEnterUpgradeModeSuccess() {
                nordicDfu();
            }

            @Override
            public void onSensorFail(HumanPresenceSensorError humanPresenceSensorError) {
                notifyError(3, humanPresenceSensorError.getDescription());
            }
        });

    }

    @Override
    public DeviceType getSupportedDeviceType() {
        return DeviceType.HUMAN_PRESENCE_SENSOR;
    }

    @Override
    protected String getUpgradeInfo() {
        // Upgrade info is fetched by device id alone, with no slot number.
        return ResponseService.getHumanPresenceSensorUpgradeInfo(clientId, accessToken, deviceModel.getDeviceId());
    }

    @Override
    protected void upgradeSuccess2Server() {
        // The id is captured in a local, so the reporting lambda holds the id taken now rather
        // than a later state of deviceModel.
        int deviceId = deviceModel.getDeviceId();
        reportUpgradeResult(() -> ResponseService.humanPresenceSensorUpgradeSuccess(clientId, accessToken, deviceId));
    }

}
