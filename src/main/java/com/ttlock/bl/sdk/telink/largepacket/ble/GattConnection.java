/*
 * The GATT connection of the extended OTA. It reports STATE_CONNECTED once services are discovered,
 * so getServices is ready then, and passes on MTU changes and notifications.
 */
package com.ttlock.bl.sdk.telink.largepacket.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ttlock.bl.sdk.telink.ble.Peripheral;

import java.util.List;
import java.util.UUID;

/**
 * Extends Peripheral with a null device, which connect sets later; device and gatt are inherited
 * fields. It turns service discovery, disconnects, MTU changes and notifications into
 * ConnectionCallback events.
 */
public class GattConnection extends Peripheral {

    /**
     * STATE_CONNECTED is reported only after services are ready, always with GATT_SUCCESS;
     * STATE_DISCONNECTED carries the status of the disconnect.
     */
    public interface ConnectionCallback {
        void onConnectionStateChange(int state, GattConnection connection, int status);

        void onMtuChanged(int mtu, GattConnection connection);

        void onNotify(byte[] value, UUID serviceUuid, UUID characteristicUuid, GattConnection connection);
    }

    private final Context context;
    private ConnectionCallback callback;
    /**
     * Null until onServicesReady runs, and reset to null on each connect and on disconnect, so a
     * non-null list belongs to the current connection.
     */
    private List<BluetoothGattService> services;

    public GattConnection(Context context) {
        super(null);
        this.context = context;
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the device and clears the old service list before connecting, so getServices never
     * returns the previous connection's services.
     */
    public void connect(BluetoothDevice device) {
        this.device = device;
        services = null;
        connect(context);
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * Does nothing without a gatt; the new MTU arrives later through onMtuChanged.
     */
    public void updateMtu(int mtu) {
        if (gatt != null) {
            gatt.requestMtu(mtu);
        }
    }

    /**
     * Drops pending writes and, when asked, the callback and the connection.
     */
    public void clearAll(boolean disconnect) {
        clearWrites();
        if (disconnect) {
            // The callback is dropped before disconnecting, so the disconnect this causes is not
            // reported to the old listener.
            callback = null;
            disconnect();
        }
    }

    @Override
    protected void onServicesReady(List<BluetoothGattService> services) {
        this.services = services;
        if (callback != null) {
            callback.onConnectionStateChange(BluetoothProfile.STATE_CONNECTED, this, BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    protected void onDisconnected(int status) {
        services = null;
        if (callback != null) {
            callback.onConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED, this, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Only the current gatt's MTU changes are passed on, so a stale BluetoothGatt is ignored;
        // the status argument is not forwarded.
        if (gatt == this.gatt && callback != null) {
            callback.onMtuChanged(mtu, this);
        }
    }

    @Override
    protected void onNotify(BluetoothGattCharacteristic characteristic) {
        if (callback != null) {
            // The value is read from the characteristic at the moment of the notification and sent
            // with its service and characteristic UUIDs.
            callback.onNotify(characteristic.getValue(), characteristic.getService().getUuid(), characteristic.getUuid(), this);
        }
    }
}
