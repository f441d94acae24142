/*
 * Stand-in for a presence sensor (a device) on Robolectric's Bluetooth shadows: it advertises the
 * sensor service, offers device information (model, hardware and firmware revision), hands out a
 * new temporary key per session and keeps its sensitivity (0..5) and LED setting. Each answer's
 * data is the result byte (0 success, else the error code), the command, then any value.
 */
package stubs.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.ttlock.bl.sdk.humanpresencesensor.command.Command;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public class SensorStandIn extends GattStandIn {
    private static final byte INVALID_CMD_CODE = 0x02;
    private static final byte DECRYPT_FAIL = 0x03;
    private static final byte INVALID_PARAM = 0x04;

    public int sensitivity = 3;
    public int ledLight;
    public boolean upgradeMode;
    private final String[] deviceInfo;
    private byte[] tempKey;

    public SensorStandIn(String mac, String modelNum, String hardwareRevision, String firmwareRevision) {
        super(mac, "00001310-0000-1000-8000-00805f9b34fb");
        deviceInfo = new String[]{modelNum, hardwareRevision, firmwareRevision};
    }

    /**
     * Puts this sensor's advertisement (service UUID 0x1310, service data: presence flag) where an
     * LE scan finds it.
     */
    public void advertise(boolean presence) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = {3, 0x03, 0x10, 0x13, 4, 0x16, 0x10, 0x13, (byte) (presence ? 1 : 0)};
        // Every scan result made here carries a fixed signal strength of -60 dBm and a timestamp
        // of 0, whereas a scan on Android reports the signal strength measured for each
        // advertisement and the time at which it was received.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0));
    }

    @Override
    protected void addServices(BluetoothGatt gatt) {
        BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] uuids = {"2a24", "2a27", "2a26"};
        for (int i = 0; i < uuids.length; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("0000" + uuids[i] + "-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(deviceInfo[i].getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(info);
        tempKey = null;
    }

    @Override
    protected byte[] answer(Command frame) {
        byte command = frame.getCommand();
        if (command == Command.COMM_GET_TEMP_KEY) {
            byte[] key = frame.getDefaultAesKey();
            if (frame.getData(key) == null) {
                return frame(command, new byte[]{DECRYPT_FAIL, command}, key);
            }
            tempKey = new byte[16];
            new SecureRandom().nextBytes(tempKey);
            byte[] data = new byte[18];
            data[1] = command;
            System.arraycopy(tempKey, 0, data, 2, 16);
            return frame(command, data, key);
        }
        byte[] data = tempKey == null ? null : frame.getData(tempKey);
        if (data == null) {
            return frame(command, new byte[]{DECRYPT_FAIL, command}, frame.getDefaultAesKey());
        }
        switch (command) {
            case Command.COMM_SET_SENSITIVITY:
                if (data.length != 1 || data[0] < 0 || data[0] > 5) {
                    return frame(command, new byte[]{INVALID_PARAM, command}, tempKey);
                }
                sensitivity = data[0];
                break;
            case Command.COMM_CONTROL_LED:
                ledLight = data.length > 0 ? data[0] : 0;
                break;
            case Command.COMM_QUERY_SENSITIVITY:
                return frame(command, new byte[]{0, command, (byte) sensitivity}, tempKey);
            case Command.COMM_ENTER_DFU:
                upgradeMode = true;
                break;
            default:
                return frame(command, new byte[]{INVALID_CMD_CODE, command}, tempKey);
        }
        return frame(command, new byte[]{0, command}, tempKey);
    }
}
