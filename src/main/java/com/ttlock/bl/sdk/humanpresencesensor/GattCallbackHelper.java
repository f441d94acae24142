/*
 * Runs the Bluetooth GATT session with a human presence sensor and reports each outcome to the
 * current session's callback on the main thread. connect(mac) resets the per-session state and
 * connects. Notification fragments are gathered in onCharacteristicChanged until a CR LF trailer
 * ends a packet, and doWithData then checks, decrypts and dispatches it. A command 1 response
 * carries a temporary key, which is stored in the cached ConnectParam before sendNextCommand sends
 * the operation waiting in the session. Every success or failure ends in finishAndDisconnect,
 * which marks the next disconnect as expected so it is not reported as a failure.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ttlock.bl.sdk.base.BaseGattCallbackHelper;
import com.ttlock.bl.sdk.entity.FirmwareInfo;
import com.ttlock.bl.sdk.humanpresencesensor.callback.AddHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ConnectCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.GetHumanPresenceSensorSensitivityCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.HumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.SetHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.command.Command;
import com.ttlock.bl.sdk.humanpresencesensor.command.CommandUtil;
import com.ttlock.bl.sdk.humanpresencesensor.device.HumanPresenceSensor;
import com.ttlock.bl.sdk.humanpresencesensor.model.ConnectParam;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorAddResult;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorError;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Arrays;

public class GattCallbackHelper extends BaseGattCallbackHelper<HumanPresenceSensor> {
    /**
     * Shared instance returned by getInstance; the reassembly buffer and the suppress flag belong
     * to each instance, so all callers must use this one to share that state.
     */
    private static final GattCallbackHelper INSTANCE = new GattCallbackHelper();
    private static final String UUID_SERVICE = "00001310-0000-1000-8000-00805f9b34fb";
    private static final String UUID_WRITE = "00000002-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY = "00000003-0000-1000-8000-00805f9b34fb";

    /**
     * notify 缓存
     */
    private final byte[] notifyRecBuf = new byte[256];
    /**
     * Count of valid bytes in notifyRecBuf. It is reset to 0 on a new header, on overflow, when a
     * packet completes and on any exception.
     */
    private int notifyRecLen;

    /**
     * Set by finishAndDisconnect so the next disconnectedCallback returns without reporting
     * DISCONNECT. It is used once and then cleared, and it is also cleared on connect and on
     * connect success.
     */
    private boolean suppressDisconnectCallback;

    /**
     * Registers the service, write and notify UUIDs with the base helper so it can find the
     * characteristics after connecting.
     */
    public GattCallbackHelper() {
        setUUID_SERVICE(UUID_SERVICE);
        setUUID_WRITE(UUID_WRITE);
        setUUID_NODIFY(UUID_NOTIFY);
    }

    public static GattCallbackHelper getInstance() {
        return INSTANCE;
    }


    /**
     * Resets the flag and the buffer before connecting, so bytes left from an earlier session are
     * never placed in front of the first new packet.
     */
    public void connect(String mac) {
        suppressDisconnectCallback = false;
        notifyRecLen = 0;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        connect(new HumanPresenceSensor(device));
    }

    @Override
    protected void connectCallback() {
        // A fresh connection clears any leftover suppression, so a later unexpected drop in this
        // session is reported.
        suppressDisconnectCallback = false;
        mAppExecutor.mainThread().execute(() -> {
            ConnectCallback callback = SessionHolder.getInstance().getConnectCallback();
            if (callback != null) {
                callback.onConnectSuccess(device);
            }
        });
    }

    @Override
    protected void disconnectedCallback() {
        // Swallows only the single disconnect that follows finishAndDisconnect.
        if (suppressDisconnectCallback) {
            suppressDisconnectCallback = false;
            return;
        }
        mAppExecutor.mainThread().execute(() -> notifySensorFail(HumanPresenceSensorError.DISCONNECT));
    }

    @Override
    protected void doWithData(final byte[] recData) {
        // Parsing and every callback run on the main thread, so session state is read and finished
        // on that thread.
        mAppExecutor.mainThread().execute(() -> {
            final Command parsed = new Command(recData);
            if (!parsed.isValidData()) {
                notifySensorFail(HumanPresenceSensorError.WRONG_CRC);
                return;
            }
            parsed.setMac(device.getAddress());

            ConnectParam cacheParam = ParamStore.getInstance().getConnectParam();
            final byte[] responseData;
            // The command 1 response is decrypted with the default AES key because no temporary
            // key exists yet. Every other command needs the tempKey that an earlier command 1
            // stored in the cached ConnectParam.
            if (parsed.getCommand() == Command.COMM_GET_TEMP_KEY) {
                responseData = parsed.getData(parsed.getDefaultAesKey());
            } else {
                if (cacheParam == null || cacheParam.tempKey == null) {
                    notifySensorFail(HumanPresenceSensorError.DECRYPT_FAIL);
                    return;
                }
                responseData = parsed.getData(cacheParam.tempKey);
            }

            LogUtil.d("human sensor response cmd:" + DigitUtil.byteToHex(parsed.getCommand())
                    + " data:" + DigitUtil.byteArrayToHexString(responseData));

            // A valid reply needs at least a result code byte plus one more byte.
            if (responseData == null || responseData.length < 2) {
                notifySensorFail(HumanPresenceSensorError.FAIL);
                return;
            }

            // A nonzero first byte is an error code, read as unsigned. For example, byte -1
            // becomes 255 before it is looked up in HumanPresenceSensorError.
            byte resultCode = responseData[0];
            if (resultCode != 0x00) {
                notifySensorFail(HumanPresenceSensorError.getInstance(resultCode & 0xff));
                return;
            }

            // The pending query records which operation the session is doing. It picks the command
            // sent after the key exchange and how a sensitivity reply is reported.
            int nextQuery = SessionHolder.getInstance().getPendingQuery();
            byte command = parsed.getCommand();
            switch (command) {
                case Command.COMM_GET_TEMP_KEY:
                    // Bytes 2 to 17 hold the 16-byte temporary key, so 18 bytes are needed. If no
                    // ConnectParam is cached, the key is dropped and no further command is sent.
                    if (responseData.length < 18) {
                        notifySensorFail(HumanPresenceSensorError.FAIL);
                        return;
                    }
                    if (cacheParam != null) {
                        cacheParam.tempKey = Arrays.copyOfRange(responseData, 2, 18);
                        sendNextCommand(nextQuery, cacheParam);
                    }
                    break;
                case Command.COMM_QUERY_SENSITIVITY:
                    if (responseData.length < 3) {
                        notifySensorFail(HumanPresenceSensorError.FAIL);
                        return;
                    }
                    // The sensitivity value is byte 2, read unsigned, so it ranges from 0 to 255.
                    handleQuerySensitivitySuccess(nextQuery, responseData[2] & 0xff);
                    break;
                case Command.COMM_SET_SENSITIVITY:
                case Command.COMM_CONTROL_LED:
                    // Commands 2 and 3 are both treated as a successful set.
                    handleSetSuccess();
                    break;
                case Command.COMM_ENTER_DFU:
                    handleEnterUpgradeModeSuccess();
                    break;
                default:
                    notifySensorFail(HumanPresenceSensorError.INVALID_CMD_CODE);
                    break;
            }
        });
    }

    /**
     * Maps the pending query type to the command sent once the temporary key is known. Add (1) and
     * get (3) both query sensitivity, and any unknown type fails with FAIL.
     */
    private void sendNextCommand(int type, ConnectParam param) {
        switch (type) {
            case 1:
            case 3:
                CommandUtil.querySensitivity(param);
                break;
            case 2:
                CommandUtil.setSensitivity(param);
                break;
            case 4:
                CommandUtil.setLedLight(param);
                break;
            case 5:
                CommandUtil.enterUpgradeMode(param);
                break;
            default:
                notifySensorFail(HumanPresenceSensorError.FAIL);
                break;
        }
    }

    /**
     * For type 1 it builds the add result, copying model and revision fields only when firmware
     * info is available. Type 3 reports just the value. Any other type neither reports nor
     * finishes the session.
     */
    private void handleQuerySensitivitySuccess(int type, int sensitivity) {
        if (type == 1) {
            Object callback = SessionHolder.getInstance().getCallback();
            if (callback instanceof AddHumanPresenceSensorCallback) {
                HumanPresenceSensorAddResult result = new HumanPresenceSensorAddResult();
                result.setSensitivityValue(sensitivity);
                FirmwareInfo firmwareInfo = getFirmwareInfo();
                if (firmwareInfo != null) {
                    result.setModelNum(firmwareInfo.getModelNum());
                    result.setHardwareRevision(firmwareInfo.getHardwareRevision());
                    result.setFirmwareRevision(firmwareInfo.getFirmwareRevision());
                }
                ((AddHumanPresenceSensorCallback) callback).onAddSuccess(result);
            }
            finishAndDisconnect();
            return;
        }
        if (type == 3) {
            Object callback = SessionHolder.getInstance().getCallback();
            if (callback instanceof GetHumanPresenceSensorSensitivityCallback) {
                ((GetHumanPresenceSensorSensitivityCallback) callback).onGetSensitivitySuccess(sensitivity);
            }
            finishAndDisconnect();
        }
    }

    private void handleSetSuccess() {
        Object callback = SessionHolder.getInstance().getCallback();
        if (callback instanceof SetHumanPresenceSensorCallback) {
            ((SetHumanPresenceSensorCallback) callback).onSuccess();
        }
        finishAndDisconnect();
    }

    private void handleEnterUpgradeModeSuccess() {
        Object callback = SessionHolder.getInstance().getCallback();
        if (callback instanceof EnterUpgradeModeCallback) {
            ((EnterUpgradeModeCallback) callback).onEnterUpgradeModeSuccess();
        }
        finishAndDisconnect();
    }

    /**
     * The error reaches the callback only if it implements HumanPresenceSensorCallback, but the
     * session is always finished.
     */
    private void notifySensorFail(HumanPresenceSensorError error) {
        Object callback = SessionHolder.getInstance().getCallback();
        if (callback instanceof HumanPresenceSensorCallback) {
            ((HumanPresenceSensorCallback) callback).onSensorFail(error);
        }
        finishAndDisconnect();
    }

    @Override
    protected void noResponseCallback() {
        notifySensorFail(HumanPresenceSensorError.NO_RESPONSE);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications from a GATT object other than the current one are ignored.
        if (getBluetoothGatt() != gatt) {
            return;
        }
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        LogUtil.d("human sensor notify:" + DigitUtil.byteArrayToHexString(value), DBG);
        try {
            // Any fragment, even a partial one, cancels the response timer.
            removeResponseTimer();
            // A fragment that starts with the header bytes 127, 90 begins a new packet and drops
            // any partial data.
            if (value.length >= 2 && value[0] == 127 && value[1] == 90) {
                notifyRecLen = 0;
            }
            // More than 256 buffered bytes discards both the gathered data and this fragment.
            if (notifyRecLen + value.length > notifyRecBuf.length) {
                notifyRecLen = 0;
                return;
            }
            System.arraycopy(value, 0, notifyRecBuf, notifyRecLen, value.length);
            notifyRecLen += value.length;
            // A packet is complete when the buffer ends with 0x0D 0x0A. The trailer is cut off, so
            // 20 gathered bytes give an 18-byte packet, and the buffer is emptied before parsing.
            if (notifyRecLen >= 2 && notifyRecBuf[notifyRecLen - 2] == 0x0D && notifyRecBuf[notifyRecLen - 1] == 0x0A) {
                byte[] packet = Arrays.copyOf(notifyRecBuf, notifyRecLen - 2);
                notifyRecLen = 0;
                doWithData(packet);
            }
        } catch (Exception e) {
            // Any failure while buffering resets the buffer so the next header starts cleanly.
            notifyRecLen = 0;
        }
    }

    private void finishAndDisconnect() {
        // The flag is set before the session ends and clear() runs, so the disconnect that follows
        // is not reported as DISCONNECT.
        suppressDisconnectCallback = true;
        SessionHolder.getInstance().finish();
        clear();
    }

    public void stopBTService() {
        // Ends the session the same way without telling any callback.
        finishAndDisconnect();
    }

}
