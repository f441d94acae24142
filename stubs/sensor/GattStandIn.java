/*
 * Base of the device stand-ins here (a presence sensor, a lock), on Robolectric's Bluetooth
 * shadows: when the SDK connects to the device's address it offers the device's GATT service,
 * gathers the frames written to it (0x7F 0x5A frames, sent in 20-byte pieces), and notifies each
 * reply that the device computes back in 20-byte pieces on the main looper.
 */
package stubs.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.humanpresencesensor.command.Command;

import java.util.Arrays;
import java.util.UUID;

public abstract class GattStandIn {
    private static final UUID WRITE = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final String mac;
    private final UUID service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private byte[] received = new byte[0];

    protected GattStandIn(String mac, String service) {
        this.mac = mac;
        this.service = UUID.fromString(service);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::attach);
    }

    /**
     * The answer frame to a frame written to the device.
     */
    protected abstract byte[] answer(Command frame);

    /**
     * Other services the device offers.
     */
    protected void addServices(BluetoothGatt gatt) {
    }

    protected static byte[] frame(byte command, byte[] data, byte[] key) {
        Command reply = new Command(command);
        reply.setData(data, key);
        return reply.buildCommand();
    }

    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        received = new byte[0];
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                onWrite(value);
                return super.setValue(value);
            }
        });
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(gattService);
        addServices(gatt);
        // connectGatt has not returned yet: the connection is reported once it has.
        main.post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    private void onWrite(byte[] piece) {
        received = Arrays.copyOf(received, received.length + piece.length);
        System.arraycopy(piece, 0, received, received.length - piece.length, piece.length);
        if (received.length < 6 || received.length < (received[5] & 0xFF) + 9) {
            return;
        }
        Command frame = new Command(Arrays.copyOf(received, received.length - 2));
        received = new byte[0];
        frame.setMac(mac);
        byte[] reply = answer(frame);
        BluetoothGatt session = gatt;
        main.post(() -> {
            for (int i = 0; i < reply.length; i += 20) {
                notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                shadowOf(session).getGattCallback().onCharacteristicChanged(session, notify);
            }
        });
    }
}
