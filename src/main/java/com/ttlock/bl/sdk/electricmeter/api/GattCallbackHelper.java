/*
 * The electric meter's GATT session: once connected it writes the server's command, and each
 * answer of the meter goes back to the server through the API.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterError;
import com.ttlock.bl.sdk.meter.api.MeterGattHelper;

class GattCallbackHelper extends MeterGattHelper {
    private static final GattCallbackHelper INSTANCE = new GattCallbackHelper();

    static GattCallbackHelper getInstance() {
        return INSTANCE;
    }

    private GattCallbackHelper() {
        super("00001410-0000-1000-8000-00805f9b34fb");
    }

    @Override
    protected void connectCallback() {
        ElectricMeterClient.getDefault().api.sendCommandToDevice();
    }

    @Override
    protected void onMeterData(byte[] data) {
        ElectricMeterClient.getDefault().api.handleResponse(data);
    }

    @Override
    protected void onMeterLost(boolean noResponse) {
        ElectricMeterClient.getDefault().api.notifyFail(noResponse ? ElectricMeterError.NO_RESPONSE : ElectricMeterError.CONNECT_FAIL);
    }
}
