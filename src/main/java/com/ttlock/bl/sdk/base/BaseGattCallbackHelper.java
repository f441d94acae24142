/*
 * Keeps every BLE step sequential, because a GATT client runs one request at a time. Device
 * information reads come from pendingReads one per onCharacteristicRead, and command pieces come
 * from pendingWrites one per onCharacteristicWrite. Callbacks from any BluetoothGatt other than
 * the current one are ignored or closed, so a replaced session cannot reach the subclass. A
 * subclass sets the three UUIDs and calls prepare, which supplies the context that connect passes
 * to connectGatt. The four abstract hooks receive session ready, disconnect, each notification and
 * a timeout.
 */
package com.ttlock.bl.sdk.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.entity.FirmwareInfo;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * One GATT session with a device at a time. After connecting it discovers services, reads the
 * device information service (model number, hardware and firmware revision) when the device has
 * one, enables notifications on the notify characteristic and then calls connectCallback.
 * sendCommand writes in 20-byte pieces and arms a response timer, which the first notification
 * removes; if none comes, noResponseCallback runs. Notifications go to doWithData.
 */
public abstract class BaseGattCallbackHelper<T extends WirelessDevice> extends BluetoothGattCallback {
    protected static final boolean DBG = false;
    private static final int PACKET_SIZE = 20;
    /**
     * The 10-second wait for an answer is counted from the write of the last piece.
     */
    private static final long RESPONSE_TIMEOUT = 10000;
    private static final UUID UUID_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MODEL_NUM = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final AppExecutor mAppExecutor = new AppExecutor();
    /**
     * Taken at construction; prepare fetches it again.
     */
    protected BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    protected Context context;
    protected T device;

    private String uuidService;
    private String uuidWrite;
    private String uuidNotify;
    private BluetoothGatt bluetoothGatt;
    private boolean connected;
    private FirmwareInfo firmwareInfo;
    private final Deque<BluetoothGattCharacteristic> pendingReads = new ArrayDeque<>();
    private final Deque<byte[]> pendingWrites = new ArrayDeque<>();
    /**
     * On the main looper, so noResponseCallback also runs on the main thread.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel it.
     */
    private final Runnable responseTimer = this::noResponseCallback;

    /**
     * Runs work on the main thread.
     */
    public static class AppExecutor {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Executor mainThread = mainHandler::post;

        public Executor mainThread() {
            return mainThread;
        }
    }

    public void prepare(Context context) {
        // The application context is kept so that no Activity passed in is held.
        this.context = context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setUUID_SERVICE(String uuid) {
        uuidService = uuid;
    }

    public void setUUID_WRITE(String uuid) {
        uuidWrite = uuid;
    }

    public void setUUID_NODIFY(String uuid) {
        uuidNotify = uuid;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public boolean isConnected(String mac) {
        // The address comparison ignores case.
        return connected && bluetoothGatt != null && device != null && device.getAddress().equalsIgnoreCase(mac);
    }

    /**
     * Drops any earlier session, then connects to the device.
     */
    public void connect(T device) {
        // Disconnects the previous session first; its later callbacks no longer match
        // bluetoothGatt and are filtered out.
        clear();
        this.device = device;
        firmwareInfo = null;
        // autoConnect false makes one direct attempt, over the LE transport.
        bluetoothGatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Writes the command in 20-byte pieces, one after another's write callback.
     */
    public void sendCommand(byte[] command) {
        if (bluetoothGatt == null || command == null) {
            // With no session or no command, the no-response path runs at once on the caller's
            // thread.
            noResponseCallback();
            return;
        }
        LogUtil.d("send:" + DigitUtil.byteArrayToHexString(command), DBG);
        // Pieces still unsent from a previous command are dropped.
        pendingWrites.clear();
        // A 45-byte command splits into pieces of 20, 20 and 5 bytes.
        for (int i = 0; i < command.length; i += PACKET_SIZE) {
            pendingWrites.add(Arrays.copyOfRange(command, i, Math.min(command.length, i + PACKET_SIZE)));
        }
        writeNext();
    }

    private void writeNext() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuidWrite);
        byte[] piece = pendingWrites.poll();
        // With no write characteristic, the send stops without arming the timer.
        if (piece == null || characteristic == null) {
            return;
        }
        if (pendingWrites.isEmpty()) {
            // The timer is armed just before the last piece is written.
            startResponseTimer();
        }
        characteristic.setValue(piece);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuid) {
        if (bluetoothGatt == null || uuidService == null || uuid == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    protected void startResponseTimer() {
        // Removing first keeps at most one pending timeout.
        removeResponseTimer();
        timerHandler.postDelayed(responseTimer, RESPONSE_TIMEOUT);
    }

    protected void removeResponseTimer() {
        timerHandler.removeCallbacks(responseTimer);
    }

    /**
     * Ends the session: the timer stops and the device is asked to disconnect.
     */
    public void clear() {
        removeResponseTimer();
        pendingWrites.clear();
        pendingReads.clear();
        if (bluetoothGatt != null) {
            // This only requests the disconnect; close and the null reset happen in
            // onConnectionStateChange.
            bluetoothGatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != bluetoothGatt) {
            // A callback from an older session is closed so its resources are freed.
            gatt.close();
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            // Discovery drives the rest of setup through onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connected = false;
            removeResponseTimer();
            gatt.close();
            // Nulled before disconnectedCallback, so the subclass may connect again from inside
            // it.
            bluetoothGatt = null;
            disconnectedCallback();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != bluetoothGatt) {
            return;
        }
        // Without both characteristics the link is dropped, which leads to disconnectedCallback.
        if (getCharacteristic(uuidWrite) == null || getCharacteristic(uuidNotify) == null) {
            LogUtil.w("service not found: " + uuidService);
            gatt.disconnect();
            return;
        }
        // Created afresh each session; without a device information service, none of its fields
        // are set.
        firmwareInfo = new FirmwareInfo();
        BluetoothGattService info = gatt.getService(UUID_DEVICE_INFO);
        if (info != null) {
            for (UUID uuid : new UUID[]{UUID_MODEL_NUM, UUID_HARDWARE_REVISION, UUID_FIRMWARE_REVISION}) {
                BluetoothGattCharacteristic characteristic = info.getCharacteristic(uuid);
                if (characteristic != null) {
                    pendingReads.add(characteristic);
                }
            }
        }
        readNextOrEnableNotify();
    }

    private void readNextOrEnableNotify() {
        BluetoothGattCharacteristic next = pendingReads.poll();
        if (next != null) {
            // One read at a time; onCharacteristicRead starts the next one.
            bluetoothGatt.readCharacteristic(next);
            return;
        }
        BluetoothGattCharacteristic notify = getCharacteristic(uuidNotify);
        bluetoothGatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor == null) {
            // Without the descriptor there is nothing to wait for, so the session is ready now.
            connectCallback();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // connectCallback waits for onDescriptorWrite to confirm this write.
        bluetoothGatt.writeDescriptor(descriptor);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != bluetoothGatt) {
            return;
        }
        byte[] value = characteristic.getValue();
        // A null value gives null text; otherwise the UTF-8 text is trimmed.
        String text = value == null ? null : new String(value, StandardCharsets.UTF_8).trim();
        UUID uuid = characteristic.getUuid();
        if (UUID_MODEL_NUM.equals(uuid)) {
            firmwareInfo.setModelNum(text);
        } else if (UUID_HARDWARE_REVISION.equals(uuid)) {
            firmwareInfo.setHardwareRevision(text);
        } else if (UUID_FIRMWARE_REVISION.equals(uuid)) {
            firmwareInfo.setFirmwareRevision(text);
        }
        // Moves on whatever the read status was.
        readNextOrEnableNotify();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt == bluetoothGatt && UUID_CLIENT_CONFIG.equals(descriptor.getUuid())) {
            // Only the write of the configuration descriptor marks the session as ready.
            connectCallback();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt == bluetoothGatt) {
            // Each completed write sends the next piece, whatever its status.
            writeNext();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != bluetoothGatt || characteristic.getValue() == null) {
            return;
        }
        // Any notification, even part of a frame, stops the timer.
        removeResponseTimer();
        doWithData(characteristic.getValue());
    }

    protected abstract void connectCallback();

    protected abstract void disconnectedCallback();

    protected abstract void doWithData(byte[] data);

    protected abstract void noResponseCallback();
}
