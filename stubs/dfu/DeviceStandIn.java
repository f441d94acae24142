/*
 * Stand-in for a BLE device on Robolectric's Bluetooth shadows: a keypad (answers ENTER_DFU_MODE and
 * GET_FEATURE_VALUE frames) that also offers the Telink OTA services, where it collects the data
 * packets it is sent and, on the extended protocol, answers the end command with its result.
 */
package stubs.dfu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.mulfunkeypad.api.MultifunctionalKeypadClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DeviceStandIn extends BluetoothGattCallback {
    private static final UUID KEYPAD_SERVICE = UUID.fromString("00001310-0000-1000-8000-00805f9b34fb");
    private static final UUID KEYPAD_WRITE = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    private static final UUID KEYPAD_NOTIFY = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    private static final UUID TELINK_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    private static final UUID TELINK_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    private static final UUID EXTEND_SERVICE = UUID.fromString("73631912-6965-6E65-7269-736669727374");
    private static final UUID EXTEND_OTA = UUID.fromString("73632B12-6965-6E65-7269-736669727374");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final List<Integer> keypadOperations = new ArrayList<>();
    public byte keypadStatus = 0;
    public byte[] featureBytes = {0x01, 0x00, 0x06};
    public byte otaResult = 0;
    public int pduLength;
    public boolean otaEnded;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;

    public static DeviceStandIn attach(String mac) {
        DeviceStandIn standIn = new DeviceStandIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(gatt ->
                standIn.main.post(() -> standIn.serve(gatt, mac)));
        return standIn;
    }

    public byte[] firmware() {
        return firmware.toByteArray();
    }

    private void serve(BluetoothGatt gatt, String mac) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        addService(gatt, KEYPAD_SERVICE, KEYPAD_WRITE, KEYPAD_NOTIFY);
        addService(gatt, TELINK_SERVICE, TELINK_OTA);
        addService(gatt, EXTEND_SERVICE, EXTEND_OTA);
        shadowOf(gatt).notifyConnection(mac);
    }

    private static void addService(BluetoothGatt gatt, UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
    }

    private void received(UUID uuid, byte[] value) {
        if (KEYPAD_WRITE.equals(uuid)) {
            int operation = value[2];
            keypadOperations.add(operation);
            byte[] data = {keypadStatus};
            if (operation == 6 && keypadStatus == 0) {
                data = Arrays.copyOf(data, 1 + featureBytes.length);
                System.arraycopy(featureBytes, 0, data, 1, featureBytes.length);
            }
            notify(KEYPAD_SERVICE, KEYPAD_NOTIFY, MultifunctionalKeypadClient.buildFrame(operation, data));
        } else if (value[1] == (byte) 0xFF && (value[0] == 1 || value[0] == 3)) {
            pduLength = value[0] == 1 ? 16 : (value[2] & 0xFF) * 16;
            firmware.reset();
            otaEnded = false;
        } else if (value[1] == (byte) 0xFF && value[0] == 2) {
            otaEnded = true;
            if (EXTEND_OTA.equals(uuid)) {
                notify(EXTEND_SERVICE, EXTEND_OTA, new byte[]{6, (byte) 0xFF, otaResult});
                // then the device restarts and the link drops
                final BluetoothGatt target = gatt;
                main.post(() -> app.onConnectionStateChange(target, 0x13, BluetoothProfile.STATE_DISCONNECTED));
            }
        } else if (value.length == pduLength + 4
                && ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) == firmware.size() / pduLength) {
            firmware.write(value, 2, pduLength);
        }
    }

    private void notify(UUID service, UUID uuid, byte[] value) {
        final BluetoothGatt target = gatt;
        main.post(() -> {
            BluetoothGattCharacteristic characteristic = target.getService(service).getCharacteristic(uuid);
            characteristic.setValue(value);
            app.onCharacteristicChanged(target, characteristic);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        received(characteristic.getUuid(), characteristic.getValue());
        app.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        app.onMtuChanged(gatt, mtu, status);
    }
}
