/*
 * One GATT connection to a Telink device: connects, discovers services, and writes characteristics
 * and descriptors one at a time, each after the previous one's write callback.
 */
package com.ttlock.bl.sdk.telink.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * Keeps one GATT write in flight at a time, starting the next from the previous one's completion
 * callback; subclasses react to connection, services, disconnection and notifications through the
 * empty hooks at the end.
 */
public class Peripheral extends BluetoothGattCallback {
    /**
     * Standard Client Characteristic Configuration descriptor UUID.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface WriteCallback {
        void onWrite(boolean success);
    }

    /**
     * Only one of characteristic and descriptor is set; a non-null descriptor selects a descriptor
     * write in writeNext.
     */
    private static class Write {
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] data;
        final WriteCallback callback;

        Write(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] data, WriteCallback callback) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.data = data;
            this.callback = callback;
        }
    }

    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected boolean connected;
    /**
     * Pending writes in FIFO order; current is the write awaiting its callback, and null marks the
     * queue idle.
     */
    private final Deque<Write> writes = new ArrayDeque<>();
    private Write current;

    public Peripheral(BluetoothDevice device) {
        this.device = device;
    }

    public String getMacAddress() {
        return device == null ? null : device.getAddress();
    }

    public void connect(Context context) {
        // autoConnect is false and the transport LE; the returned gatt is compared in every
        // callback so events from an older connection are ignored.
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // Pending writes are dropped before disconnecting, so none starts on a closing connection;
        // their callbacks are never called.
        clearWrites();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    protected void clearWrites() {
        writes.clear();
        current = null;
    }

    protected BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        // Null when there is no connection, or the service or characteristic is missing.
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /**
     * Queues a write; false when the characteristic is missing.
     */
    public boolean write(UUID service, UUID characteristic, byte[] data, WriteCallback callback) {
        BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
        if (c == null) {
            return false;
        }
        enqueue(new Write(c, null, data, callback));
        return true;
    }

    /**
     * Turns notifications of the characteristic on, writing its CCCD where it has one.
     */
    public boolean enableNotification(UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = getCharacteristic(service, characteristic);
        if (c == null) {
            return false;
        }
        // Notification is enabled locally at once; only the CCCD write is queued, with no
        // callback.
        gatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor d = c.getDescriptor(UUID_CLIENT_CONFIG);
        if (d != null) {
            enqueue(new Write(null, d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, null));
        }
        return true;
    }

    private void enqueue(Write write) {
        writes.add(write);
        // Starts sending only when idle; otherwise writeDone of the running write picks this one
        // up later.
        if (current == null) {
            writeNext();
        }
    }

    private void writeNext() {
        current = writes.poll();
        // An empty queue leaves current null, which tells enqueue the queue is idle.
        if (current == null || gatt == null) {
            return;
        }
        boolean started;
        if (current.descriptor != null) {
            current.descriptor.setValue(current.data);
            started = gatt.writeDescriptor(current.descriptor);
        } else {
            current.characteristic.setValue(current.data);
            started = gatt.writeCharacteristic(current.characteristic);
        }
        // A write that could not start fails immediately, exactly as if its callback had reported
        // failure.
        if (!started) {
            writeDone(false);
        }
    }

    private void writeDone(boolean success) {
        Write done = current;
        // Ignores completions that arrive after clearWrites, such as a late write result following
        // disconnect.
        if (done == null) {
            return;
        }
        // Failure clears the queue before the callback runs, so the rest of a batch, such as later
        // OTA packets, is dropped and only this write's callback hears of it.
        if (!success) {
            clearWrites();
        }
        if (done.callback != null) {
            done.callback.onWrite(success);
        }
        // The next write starts only after the callback has run; a callback that enqueues more
        // writes sees current still set, so starting them is left to this call.
        if (success) {
            writeNext();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Ignores events from a connection this object no longer holds.
        if (gatt != this.gatt) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            onConnected();
            // Discovery starts after the hook, so onConnected runs before any services are known.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            clearWrites();
            // After close the field is nulled, so connect must be called again to reuse this
            // object, and stray events from the old gatt fail the identity check.
            gatt.close();
            this.gatt = null;
            onDisconnected(status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt == this.gatt) {
            onServicesReady(gatt.getServices());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt == this.gatt) {
            // Any status other than GATT_SUCCESS fails the write and clears the queue.
            writeDone(status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt == this.gatt) {
            writeDone(status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == this.gatt) {
            onNotify(characteristic);
        }
    }

    protected void onConnected() {
    }

    protected void onServicesReady(List<BluetoothGattService> services) {
    }

    protected void onDisconnected(int status) {
    }

    protected void onNotify(BluetoothGattCharacteristic characteristic) {
    }
}
