/*
 * GATT session with one meter: connects by MAC, writes the server's commands and hands each
 * answer on. A disconnect or a missing answer while an operation waits on the meter ends that
 * operation through onMeterLost.
 */
package com.ttlock.bl.sdk.meter.api;

import com.ttlock.bl.sdk.base.BaseGattCallbackHelper;
import com.ttlock.bl.sdk.base.WirelessDevice;

public abstract class MeterGattHelper extends BaseGattCallbackHelper<WirelessDevice> {
    private static final String UUID_WRITE = "00000002-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY = "00000003-0000-1000-8000-00805f9b34fb";

    private boolean waiting;

    protected MeterGattHelper(String serviceUuid) {
        setUUID_SERVICE(serviceUuid);
        setUUID_WRITE(UUID_WRITE);
        setUUID_NODIFY(UUID_NOTIFY);
    }

    public void connect(String mac) {
        // The end of an earlier session is no failure of the operation that connects now.
        waiting = false;
        connect(new WirelessDevice(mBluetoothAdapter.getRemoteDevice(mac)));
        waiting = true;
    }

    @Override
    public void sendCommand(byte[] command) {
        waiting = true;
        super.sendCommand(command);
    }

    @Override
    protected void doWithData(byte[] data) {
        waiting = false;
        onMeterData(data);
    }

    @Override
    protected void disconnectedCallback() {
        if (waiting) {
            waiting = false;
            onMeterLost(false);
        }
    }

    @Override
    protected void noResponseCallback() {
        waiting = false;
        clear();
        onMeterLost(true);
    }

    protected abstract void onMeterData(byte[] data);

    protected abstract void onMeterLost(boolean noResponse);
}
