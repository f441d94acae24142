/*
 * Upgrades a multifunctional keypad. enterDfuMode switches the keypad into DFU mode and starts
 * nordicDfu. Because needReadFeatureValueAfterDfu is true, readFeatureValueAfterDfu then reads the
 * new feature value and stores it on deviceModel. upgradeSuccess2Server reports that value to the
 * server together with the device id and slot number. The feature value passes between those two
 * methods only through deviceModel, so it must be set before the report is built.
 */
package com.ttlock.bl.sdk.dfu.handler;

import com.ttlock.bl.sdk.dfu.BaseDfuHandler;
import com.ttlock.bl.sdk.dfu.DeviceType;
import com.ttlock.bl.sdk.mulfunkeypad.api.MultifunctionalKeypadClient;
import com.ttlock.bl.sdk.mulfunkeypad.callback.EnterDfuModeCallback;
import com.ttlock.bl.sdk.mulfunkeypad.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.mulfunkeypad.model.MultifunctionalKeypadError;
import com.ttlock.bl.sdk.net.ResponseService;

public class KeypadDfuHandler extends BaseDfuHandler {

    @Override
    protected void enterDfuMode() {
        MultifunctionalKeypadClient.getDefault().prepareBTService(context);
        MultifunctionalKeypadClient.getDefault().enterDfuMode(deviceModel.getDeviceMac(), new EnterDfuModeCallback() {
            @Override
            public void onEnterDfuModeSuccess() {
                nordicDfu();
            }

            @Override
            public void onKeypadFail(MultifunctionalKeypadError mulFunKeypadError) {
                notifyError(3, mulFunKeypadError.getDescription());
            }
        });
    }

    @Override
    public DeviceType getSupportedDeviceType() {
        return DeviceType.KEYPAD;
    }

    @Override
    protected String getUpgradeInfo() {
        // The slot number is sent along with the device id when upgrade info is fetched.
        return ResponseService.getWirelessKeypadUpgradeInfo(clientId, accessToken,
                deviceModel.getDeviceId(), deviceModel.getSlotNumber());
    }

    @Override
    protected void readFeatureValueAfterDfu() {
        // Once aborted, the keypad is not contacted again.
        if(isAborted) return;

        MultifunctionalKeypadClient.getDefault().prepareBTService(context);
        MultifunctionalKeypadClient.getDefault().getFeatureValue(deviceModel.getDeviceMac(), new GetFeatureValueCallback() {
            @Override
            public void onGetFeatureValueSuccess(String featureValue) {
                // An abort or a cleared deviceModel can happen while the read is in flight, so
                // both are checked again here before deviceModel is touched.
                if (isAborted || deviceModel == null) return;
                deviceModel.setFeatureValue(featureValue);
                upgradeSuccess2Server();
            }

            @Override
            public void onKeypadFail(MultifunctionalKeypadError mulFunKeypadError) {
                notifyError(3, mulFunKeypadError.getDescription());
            }
        });
    }

    @Override
    protected void upgradeSuccess2Server() {
        int deviceId = deviceModel.getDeviceId();
        int slotNumber = deviceModel.getSlotNumber();
        // This holds the string stored by the feature read. All three values are captured now, so
        // the deferred lambda never reads deviceModel later.
        String featureValue = deviceModel.getFeatureValue();
        reportUpgradeResult(() -> ResponseService.wirelessKeypadUpgradeSuccess(clientId, accessToken, deviceId, slotNumber, featureValue));
    }

    @Override
    protected boolean needReadFeatureValueAfterDfu() {
        return true;
    }
}
