/*
 * Talks to a multifunctional keypad over BLE, one operation at a time: it connects, writes the
 * command frame and ends the session on the answer. A frame is header 0x7F 0x5A, the operation
 * type (OperationType), data length, data and a CRC-8 checksum of all before it; an answer carries
 * a status byte (0 is success) and then its data, such as the feature value bytes.
 */
package com.ttlock.bl.sdk.mulfunkeypad.api;

import android.content.Context;

import com.ttlock.bl.sdk.base.BaseGattCallbackHelper;
import com.ttlock.bl.sdk.base.WirelessDevice;
import com.ttlock.bl.sdk.mulfunkeypad.callback.EnterDfuModeCallback;
import com.ttlock.bl.sdk.mulfunkeypad.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.mulfunkeypad.callback.MultifunctionalKeypadCallback;
import com.ttlock.bl.sdk.mulfunkeypad.model.MultifunctionalKeypadError;
import com.ttlock.bl.sdk.mulfunkeypad.model.OperationType;
import com.ttlock.bl.sdk.util.DigitUtil;

import java.util.Arrays;

import helper.LockSdkHelper;

public class MultifunctionalKeypadClient extends BaseGattCallbackHelper<WirelessDevice> {
    private static final String UUID_SERVICE = "00001310-0000-1000-8000-00805f9b34fb";
    private static final String UUID_WRITE = "00000002-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY = "00000003-0000-1000-8000-00805f9b34fb";
    /**
     * Every frame sent starts with these two bytes, and every answer must start with them too.
     */
    private static final byte[] HEADER = {0x7F, 0x5A};

    /**
     * Written as byte 2 of each request and compared with byte 2 of the answer. It stays UNKNOWN
     * until the first start.
     */
    private int operation = OperationType.UNKNOWN;
    /**
     * Only one operation at a time. takeCallback empties this, so just the first of answer,
     * disconnect or no response reaches the caller.
     */
    private MultifunctionalKeypadCallback callback;

    /**
     * The holder class is loaded on the first getDefault, so the client is built lazily and only
     * once.
     */
    private static class SingletonHolder {
        private static final MultifunctionalKeypadClient INSTANCE = new MultifunctionalKeypadClient();
    }

    public static MultifunctionalKeypadClient getDefault() {
        return SingletonHolder.INSTANCE;
    }

    private MultifunctionalKeypadClient() {
        setUUID_SERVICE(UUID_SERVICE);
        setUUID_WRITE(UUID_WRITE);
        setUUID_NODIFY(UUID_NOTIFY);
    }

    public void prepareBTService(Context context) {
        prepare(context);
    }

    public void enterDfuMode(String mac, EnterDfuModeCallback callback) {
        start(mac, OperationType.ENTER_DFU_MODE, callback);
    }

    public void getFeatureValue(String mac, GetFeatureValueCallback callback) {
        start(mac, OperationType.GET_FEATURE_VALUE, callback);
    }

    /**
     * Replaces the stored operation and callback without calling the earlier one. Start a new
     * operation only after the last one has reported.
     */
    private void start(String mac, int operation, MultifunctionalKeypadCallback callback) {
        this.operation = operation;
        this.callback = callback;
        connect(new WirelessDevice(mBluetoothAdapter.getRemoteDevice(mac)));
    }

    /**
     * Example: data of 2 bytes gives a 7-byte frame. Bytes 0-1 are the header, 2 the operation, 3
     * the length 2, 4-5 the data and 6 the checksum. The length is cast to a byte, so data must
     * stay under 256 bytes.
     */
    public static byte[] buildFrame(int operation, byte[] data) {
        byte[] frame = new byte[5 + data.length];
        frame[0] = HEADER[0];
        frame[1] = HEADER[1];
        frame[2] = (byte) operation;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        // The checksum covers every byte before it, including the header.
        frame[frame.length - 1] = LockSdkHelper.getChecksum(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }

    @Override
    protected void connectCallback() {
        // Every request carries no data, so each frame sent here is 5 bytes, sent once the
        // connection is up.
        sendCommand(buildFrame(operation, new byte[0]));
    }

    @Override
    protected void doWithData(byte[] value) {
        // The callback is taken before parsing, so a second or late answer finds null and is
        // dropped.
        MultifunctionalKeypadCallback cb = takeCallback();
        clear();
        if (cb == null) {
            return;
        }
        // Byte 3 is the data length, read only if there are at least 5 bytes; a shorter answer
        // gets -1 and fails.
        int length = value.length >= 5 ? value[3] & 0xFF : -1;
        // Length must be at least 1, since the status byte counts as data. Example: 7F 5A op 01 00
        // crc is 6 bytes, equal to 5 + 1. A callback of neither known type gets no report.
        if (length < 1 || value.length != 5 + length || value[0] != HEADER[0] || value[1] != HEADER[1]
                || value[2] != operation
                || value[value.length - 1] != LockSdkHelper.getChecksum(Arrays.copyOf(value, value.length - 1))) {
            cb.onKeypadFail(MultifunctionalKeypadError.DATA_FORMAT_ERROR);
        } else if (value[4] != 0) {
            // The status byte is the first data byte, and any nonzero value is a refusal. On
            // success the feature value is the data after it, which is bytes 5 through the one
            // before the checksum.
            cb.onKeypadFail(MultifunctionalKeypadError.FAILED);
        } else if (cb instanceof EnterDfuModeCallback) {
            ((EnterDfuModeCallback) cb).onEnterDfuModeSuccess();
        } else if (cb instanceof GetFeatureValueCallback) {
            ((GetFeatureValueCallback) cb).onGetFeatureValueSuccess(
                    DigitUtil.convertToFeatureValue(Arrays.copyOfRange(value, 5, value.length - 1)));
        }
    }

    @Override
    protected void disconnectedCallback() {
        // Reports only while an operation is pending. After an answer the callback is already
        // null, so the usual disconnect that follows is silent.
        fail(MultifunctionalKeypadError.CONNECT_FAIL);
    }

    @Override
    protected void noResponseCallback() {
        // The session is cleared before reporting.
        clear();
        fail(MultifunctionalKeypadError.NO_RESPONSE);
    }

    private void fail(MultifunctionalKeypadError error) {
        MultifunctionalKeypadCallback cb = takeCallback();
        if (cb != null) {
            cb.onKeypadFail(error);
        }
    }

    /**
     * Read and empty in one step, so each operation's callback is handed out at most once.
     */
    private MultifunctionalKeypadCallback takeCallback() {
        MultifunctionalKeypadCallback cb = callback;
        callback = null;
        return cb;
    }
}
