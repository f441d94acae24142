/*
 * The lock side of the SDK, as far as the presence sensor calls need it: Bluetooth setup, and
 * adding, deleting or clearing presence sensors on a lock. Each call is one GATT session with the
 * lock: one frame (header 0x7F 0x5A, as the sensor's Command builds it) whose data, a sensor's
 * address or nothing, is encrypted with the key derived from the lock's address. The answer's
 * first data byte is the result: 0 success, 1 the sensor is already added, else a refusal.
 * lockData (Base64 of a JSON object) names the lock's address as "lockMac".
 */
package com.ttlock.bl.sdk.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.ttlock.bl.sdk.base.BaseGattCallbackHelper;
import com.ttlock.bl.sdk.base.WirelessDevice;
import com.ttlock.bl.sdk.callback.AddHumanPresenceSensorLockCallback;
import com.ttlock.bl.sdk.callback.ClearHumanPresenceSensorLockCallback;
import com.ttlock.bl.sdk.callback.DeleteHumanPresenceSensorLockCallback;
import com.ttlock.bl.sdk.callback.LockCallback;
import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.humanpresencesensor.command.Command;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.EncryptionUtil;

import java.util.Arrays;

/**
 * The single shared instance holds the state of one call at a time (callback, command, data,
 * received), so starting a new call replaces the earlier callback.
 */
public class TTLockClient extends BaseGattCallbackHelper<WirelessDevice> {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final String UUID_SERVICE = "00001920-0000-1000-8000-00805f9b34fb";
    private static final String UUID_WRITE = "00000002-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY = "00000003-0000-1000-8000-00805f9b34fb";
    /**
     * Command bytes placed in the frame and expected back in the answer's command field.
     */
    private static final byte COMM_ADD_HUMAN_PRESENCE_SENSOR = 0x01;
    private static final byte COMM_DELETE_HUMAN_PRESENCE_SENSOR = 0x02;
    private static final byte COMM_CLEAR_HUMAN_PRESENCE_SENSORS = 0x03;

    private LockCallback callback;
    private byte command;
    private byte[] data;
    /**
     * Collects notification pieces until one whole frame has arrived.
     */
    private byte[] received = new byte[0];

    private static class SingletonHolder {
        private static final TTLockClient INSTANCE = new TTLockClient();
    }

    /**
     * The holder class creates the instance on first use.
     */
    public static TTLockClient getDefault() {
        return SingletonHolder.INSTANCE;
    }

    private TTLockClient() {
        setUUID_SERVICE(UUID_SERVICE);
        setUUID_WRITE(UUID_WRITE);
        setUUID_NODIFY(UUID_NOTIFY);
    }

    public void prepareBTService(Context context) {
        // Stores the application context that connect passes to connectGatt, so it must run before
        // any sensor call.
        prepare(context);
    }

    public boolean isBLEEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Returns false when the device has no Bluetooth manager or adapter.
        return adapter != null && adapter.isEnabled();
    }

    public void requestBleEnable(Activity activity) {
        // The user's choice comes back to the activity's onActivityResult with request code 1.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public void addHumanPresenceSensor(String sensorMac, String lockData, AddHumanPresenceSensorLockCallback callback) {
        // When lockData lacks lockMac, the lock address is null and start refuses it.
        start(lockMacOf(lockData), COMM_ADD_HUMAN_PRESENCE_SENSOR, sensorMac, callback);
    }

    public void deleteHumanPresenceSensor(String sensorMac, String lockData, DeleteHumanPresenceSensorLockCallback callback) {
        start(lockMacOf(lockData), COMM_DELETE_HUMAN_PRESENCE_SENSOR, sensorMac, callback);
    }

    public void clearHumanPresenceSensors(String lockMac, ClearHumanPresenceSensorLockCallback callback) {
        // Takes the lock address directly and sends no data bytes.
        start(lockMac, COMM_CLEAR_HUMAN_PRESENCE_SENSORS, null, callback);
    }

    public void clearAllCallback() {
        // A later answer then finds no callback and only ends the session.
        callback = null;
    }

    /**
     * The lock is reached by its address, so no lock scan is running to stop.
     */
    public void stopScanLock() {
    }

    public void disconnect() {
        // Goes through clear, so disconnectedCallback later reports LOCK_CONNECT_FAIL if a
        // callback is still set.
        clear();
    }

    private static String lockMacOf(String lockData) {
        JsonObject json = EncryptionUtil.parseLockData(lockData);
        // Returns null when lockData does not parse or has no lockMac.
        return json == null || !json.has("lockMac") ? null : json.get("lockMac").getAsString();
    }

    private void start(String lockMac, byte command, String sensorMac, LockCallback callback) {
        // checkBluetoothAddress accepts only upper-case colon form such as "AA:BB:CC:DD:EE:FF",
        // and it rejects null.
        if (!BluetoothAdapter.checkBluetoothAddress(lockMac)
                || (sensorMac != null && !BluetoothAdapter.checkBluetoothAddress(sensorMac))) {
            // A bad address is reported on the caller's thread before any state changes.
            callback.onFail(LockError.DATA_FORMAT_ERROR);
            return;
        }
        this.callback = callback;
        this.command = command;
        this.data = sensorMac == null ? new byte[0] : DigitUtil.getReverseMacArray(sensorMac);
        // Reset so that leftovers from an earlier session cannot join the new frame.
        received = new byte[0];
        connect(new WirelessDevice(mBluetoothAdapter.getRemoteDevice(lockMac)));
    }

    @Override
    protected void connectCallback() {
        // Runs only after notifications are on, so the answer cannot be missed. The frame takes
        // the lock's address for its key.
        Command frame = new Command(command);
        frame.setMac(device.getAddress());
        frame.setData(data);
        sendCommand(frame.buildCommand());
    }

    @Override
    protected void doWithData(byte[] value) {
        // Answers come in 20-byte notifications: gather them until the frame's length is reached.
        received = Arrays.copyOf(received, received.length + value.length);
        System.arraycopy(value, 0, received, received.length - value.length, value.length);
        // Byte 5 holds the frame's data length, and a whole frame is that length plus 9 bytes. A
        // length byte of 16 waits for 25 bytes, and under 6 bytes the length byte has not arrived
        // yet.
        if (received.length < 6 || received.length < (received[5] & 0xFF) + 9) {
            return;
        }
        // The final two collected bytes are not handed to Command.
        Command answer = new Command(Arrays.copyOf(received, received.length - 2));
        // Cleared before the callback, so the next answer starts from an empty buffer.
        received = new byte[0];
        answer.setMac(device.getAddress());
        // A frame that fails validation yields null and is reported as DATA_FORMAT_ERROR.
        byte[] result = answer.isValidData() ? answer.getData(answer.getDefaultAesKey()) : null;
        mAppExecutor.mainThread().execute(() -> {
            LockCallback cb = callback;
            callback = null;
            // Taking and nulling the callback before clear means the disconnect that follows finds
            // nothing to report, so one answer fires one callback.
            clear();
            if (cb == null) {
                return;
            }
            // Also refuses an answer whose command differs from the one sent.
            if (result == null || result.length < 1 || answer.getCommand() != command) {
                cb.onFail(LockError.DATA_FORMAT_ERROR);
            } else if (result[0] == 1) {
                cb.onFail(LockError.DATA_ALREADY_EXIST);
            } else if (result[0] != 0) {
                cb.onFail(LockError.FAILED);
            } else if (cb instanceof AddHumanPresenceSensorLockCallback) {
                ((AddHumanPresenceSensorLockCallback) cb).onAddSuccess();
            } else if (cb instanceof DeleteHumanPresenceSensorLockCallback) {
                ((DeleteHumanPresenceSensorLockCallback) cb).onDeleteSuccess();
            } else if (cb instanceof ClearHumanPresenceSensorLockCallback) {
                ((ClearHumanPresenceSensorLockCallback) cb).onClearSuccess();
            }
        });
    }

    @Override
    protected void disconnectedCallback() {
        // A link lost before the answer reports LOCK_CONNECT_FAIL; after an answer the callback is
        // already null.
        fail(LockError.LOCK_CONNECT_FAIL);
    }

    @Override
    protected void noResponseCallback() {
        // fail nulls the callback right away, so the disconnect that clear requests adds no second
        // report.
        clear();
        fail(LockError.NO_RESPONSE);
    }

    private void fail(LockError error) {
        // Taking and nulling the callback makes each failure report at most once, on the main
        // thread.
        LockCallback cb = callback;
        callback = null;
        if (cb != null) {
            mAppExecutor.mainThread().execute(() -> cb.onFail(error));
        }
    }
}
