/*
 * Upgrades a water meter by requesting upgrade mode over Bluetooth and starting the transfer with
 * nordicDfu. Afterwards it reads the meter's feature value and reports success to the server only
 * once that read succeeds. Failures from either Bluetooth step go to notifyError with code 3 and
 * the text from getErrorMsg.
 */
package com.ttlock.bl.sdk.dfu.handler;

import com.ttlock.bl.sdk.dfu.BaseDfuHandler;
import com.ttlock.bl.sdk.dfu.DeviceType;
import com.ttlock.bl.sdk.net.ResponseService;
import com.ttlock.bl.sdk.watermeter.api.WaterMeterClient;
import com.ttlock.bl.sdk.watermeter.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.watermeter.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;

public class WaterMeterDfuHandler extends BaseDfuHandler {

    @Override
    protected void enterDfuMode() {
        // The Bluetooth service is prepared with the handler's context before the upgrade-mode
        // request is sent.
        WaterMeterClient.getDefault().prepareBTService(context);
        WaterMeterClient.getDefault().enterUpgradeMode(deviceModel.getDeviceMac(), new EnterUpgradeModeCallback() {
            @Override
            public void onEnterUpgradeModeSuccess() {
                nordicDfu();
            }

            @Override
            public void onFail(WaterMeterError waterMeterError) {
                notifyError(3, waterMeterError.getErrorMsg());
            }
        });

    }


    @Override
    public DeviceType getSupportedDeviceType() {
        return DeviceType.WATER_METER;
    }

    @Override
    protected String getUpgradeInfo() {
        return ResponseService.getWaterMeterUpgradeInfo(clientId, accessToken, deviceModel.getDeviceId());
    }

    @Override
    protected void readFeatureValueAfterDfu() {
        // Once aborted, the meter is not contacted again and no result reaches the server.
        if (isAborted) return;

        // The service is prepared again here instead of relying on the earlier call in
        // enterDfuMode.
        WaterMeterClient.getDefault().prepareBTService(context);
        WaterMeterClient.getDefault().getFeatureValue(deviceModel.getDeviceMac(), new GetFeatureValueCallback() {
            @Override
            public void onFail(WaterMeterError waterMeterError) {
                notifyError(3, waterMeterError.getErrorMsg());
            }

            @Override
            public void onGetFeatureValueSuccess() {
                upgradeSuccess2Server();
            }
        });
    }

    @Override
    protected void upgradeSuccess2Server() {
        // The id is copied to a local, so the deferred report uses this id rather than whatever
        // deviceModel holds when the lambda runs.
        int deviceId = deviceModel.getDeviceId();
        reportUpgradeResult(() -> ResponseService.waterMeterUpgradeSuccess(clientId, accessToken, deviceId));
    }

    @Override
    protected boolean needReadFeatureValueAfterDfu() {
        return true;
    }
}
