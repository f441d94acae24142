/*
 * The water meter's GATT session: once connected it writes the server's command, and each answer
 * of the meter goes back to the server through WaterMeterCommand.
 */
package com.ttlock.bl.sdk.watermeter.api;

import com.ttlock.bl.sdk.meter.api.MeterGattHelper;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;

class WaterGattCallbackHelper extends MeterGattHelper {
    private static final WaterGattCallbackHelper INSTANCE = new WaterGattCallbackHelper();

    static WaterGattCallbackHelper getInstance() {
        return INSTANCE;
    }

    private WaterGattCallbackHelper() {
        super("00001411-0000-1000-8000-00805f9b34fb");
    }

    @Override
    protected void connectCallback() {
        WaterMeterClient.getDefault().command.writeCommandToDevice();
    }

    @Override
    protected void onMeterData(byte[] data) {
        WaterMeterClient.getDefault().command.onDataReceived(data);
    }

    @Override
    protected void onMeterLost(boolean noResponse) {
        WaterMeterClient.getDefault().command.notifyFailure(noResponse ? WaterMeterError.NO_RESPONSE : WaterMeterError.CONNECT_FAIL);
    }
}
