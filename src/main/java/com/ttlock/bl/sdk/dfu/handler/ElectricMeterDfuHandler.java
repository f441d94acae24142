/*
 * Drives a firmware upgrade of an electric meter through the shared base handler flow. It asks the
 * meter over Bluetooth to enter upgrade mode and then hands off to startDfuProcess. After the
 * transfer it reads the meter's feature value before reporting success to the server. Every
 * Bluetooth failure goes to notifyError with code 3 and the error's description.
 */
package com.ttlock.bl.sdk.dfu.handler;

import com.ttlock.bl.sdk.dfu.BaseDfuHandler;
import com.ttlock.bl.sdk.dfu.DeviceType;
import com.ttlock.bl.sdk.electricmeter.api.ElectricMeterClient;
import com.ttlock.bl.sdk.electricmeter.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.electricmeter.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterError;
import com.ttlock.bl.sdk.net.ResponseService;

public class ElectricMeterDfuHandler extends BaseDfuHandler {

    @Override
    protected void enterDfuMode() {
        // The Bluetooth service is prepared with the handler's context before any meter command is
        // sent.
        ElectricMeterClient.getDefault().prepareBTService(context);
        ElectricMeterClient.getDefault().enterUpgradeMode(deviceModel.getDeviceMac(), new EnterUpgradeModeCallback() {
            @Override
            public void onEnterUpgradeModeSuccess() {
                // The other handlers in this package continue with nordicDfu, but the electric
                // meter continues with startDfuProcess.
                startDfuProcess();
            }

            @Override
            public void onFail(ElectricMeterError electricMeterError) {
                notifyError(3, electricMeterError.getDescription());
            }
        });
    }

    @Override
    public DeviceType getSupportedDeviceType() {
        return DeviceType.ELECTRIC_METER;
    }

    @Override
    protected String getUpgradeInfo() {
        return ResponseService.getElectricMeterUpgradeInfo(clientId, accessToken, deviceModel.getDeviceId());
    }

    @Override
    protected void readFeatureValueAfterDfu() {
        // After an abort, nothing more is sent to the meter and no success is reported.
        if(isAborted) return;

        ElectricMeterClient.getDefault().prepareBTService(context);
        ElectricMeterClient.getDefault().getFeatureValue(deviceModel.getDeviceMac(), new GetFeatureValueCallback() {
            @Override
            public void onFail(ElectricMeterError electricMeterError) {
                notifyError(3, electricMeterError.getDescription());
            }

            @Override
            public void onGetFeatureValueSuccess() {
                // The server is told of success only once the meter answers the feature read.
                upgradeSuccess2Server();
            }
        });
    }

    @Override
    protected void upgradeSuccess2Server() {
        // The id is copied to a local first, so the deferred report uses the value taken now
        // rather than whatever deviceModel holds when the lambda runs.
        int deviceId = deviceModel.getDeviceId();
        reportUpgradeResult(() -> ResponseService.electricMeterUpgradeSuccess(clientId, accessToken, deviceId));
    }

    @Override
    protected boolean needReadFeatureValueAfterDfu() {
        return true;
    }
}
