/*
 * A presence sensor as seen in a scan or taken from its address. A sensor advertises service data
 * under its service UUID; the first byte is 1 while it senses someone.
 */
package com.ttlock.bl.sdk.humanpresencesensor.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.ttlock.bl.sdk.base.WirelessDevice;

public class HumanPresenceSensor extends WirelessDevice {
    private static final ParcelUuid SERVICE = ParcelUuid.fromString("00001310-0000-1000-8000-00805f9b34fb");

    private byte[] serviceData;

    public HumanPresenceSensor(BluetoothDevice device) {
        super(device);
    }

    public HumanPresenceSensor(ScanResult scanResult) {
        super(scanResult);
        if (scanResult.getScanRecord() != null) {
            serviceData = scanResult.getScanRecord().getServiceData(SERVICE);
        }
    }

    public boolean isHumanPresenceSensor() {
        return serviceData != null;
    }

    public boolean isHasHumanPresence() {
        return serviceData != null && serviceData.length > 0 && serviceData[0] == 1;
    }
}
