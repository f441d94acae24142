/*
 * Runs a Telink extended-protocol firmware update on one device by wiring a GATT connection to an
 * OTA controller. start connects to the device, and once it is connected an MTU request is sent.
 * The update begins when the MTU change is reported or after a fallback delay, whichever comes
 * first, and only once per run. Controller progress and results are posted to the caller's
 * Callback on the main thread. Four flags (started, aborted, succeeded, failed) are shared by the
 * connection and OTA callbacks, so a disconnect after a user abort or an already-reported result
 * does not produce another report.
 */
package com.ttlock.bl.sdk.telink.largepacket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.telink.largepacket.ble.GattConnection;
import com.ttlock.bl.sdk.telink.largepacket.ble.OtaController;
import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaProtocol;
import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaSetting;
import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaStatusCode;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.UUID;

/**
 * Telink GattOta "扩展包" 协议升级助手，使用协议库内置的 OtaController。
 *
 * 默认使用内置的 OTA service/characteristic UUID，可通过 {@link #setCustomUuid} 覆盖。
 *
 * 用法：
 * <pre>
 *   TelinkExtendOtaHelper helper = new TelinkExtendOtaHelper(context);
 *   helper.setCallback(new TelinkExtendOtaHelper.Callback() { ... });
 *   helper.start(lockMac, firmwareFilePath);
 *   // ...
 *   helper.release();
 * </pre>
 */
public class TelinkExtendOtaHelper {

    private static final String TAG = "TelinkExtendOtaHelper";
    /**
     * Milliseconds to wait after connecting before starting the update even if no MTU change is
     * reported.
     */
    private static final long MTU_FALLBACK_DELAY = 1500;

    private static final UUID SCIENER_OTA_SERVICE_UUID =
            UUID.fromString("73631912-6965-6E65-7269-736669727374");
    private static final UUID SCIENER_OTA_CHARACTERISTIC_UUID =
            UUID.fromString("73632B12-6965-6E65-7269-736669727374");

    /**
     * A 247-byte ATT MTU leaves 244 bytes of payload after the 3-byte ATT header, so 240-byte PDUs
     * fit in one packet.
     */
    private static final int REQUEST_MTU = 247;
    private static final int PDU_LENGTH = 240;
    private static final OtaProtocol PROTOCOL = OtaProtocol.Extend;

    /** 升级进度/结果回调。 */
    public interface Callback {
        void onProgress(int progress);
        void onSuccess();
        void onFailure(String message);
    }

    private final Context mContext;
    /**
     * Posts to the main looper; removing all of its callbacks and messages is also how the pending
     * MTU fallback gets cancelled.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private GattConnection mConnection;
    private OtaController mController;
    private OtaSetting mOtaSetting;
    private Callback mCallback;

    private UUID mServiceUUID;
    private UUID mCharacteristicUUID;

    private boolean mOtaStarted = false;
    private boolean mAborted = false;
    private boolean mSucceeded = false;
    private boolean mFailed = false;

    public TelinkExtendOtaHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /** 替换默认 UUID。 */
    public void setCustomUuid(UUID serviceUUID, UUID characteristicUUID) {
        mServiceUUID = serviceUUID;
        mCharacteristicUUID = characteristicUUID;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 启动扩展包升级。
     *
     * @param mac        设备蓝牙 MAC
     * @param firmware   本地固件文件路径
     */
    public void start(String mac, String firmware) {
        // getRemoteDevice needs a valid MAC string. Each call builds a fresh connection,
        // controller and setting and resets all four flags.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);

        mConnection = new GattConnection(mContext);
        mConnection.setConnectionCallback(mConnCallback);

        mController = new OtaController(mConnection);
        mController.setOtaCallback(mOtaCallback);

        mOtaSetting = new OtaSetting();
        mOtaSetting.protocol = PROTOCOL;
        mOtaSetting.firmwarePath = firmware;
        mOtaSetting.pduLength = PDU_LENGTH;
        mOtaSetting.firmwareVersion = new byte[]{0, 0};
        mOtaSetting.sendOTAVersion = false;
        // Each built-in UUID is used only when the matching value from setCustomUuid is null.
        mOtaSetting.serviceUUID = (mServiceUUID != null) ? mServiceUUID : SCIENER_OTA_SERVICE_UUID;
        mOtaSetting.characteristicUUID = (mCharacteristicUUID != null) ? mCharacteristicUUID
                : SCIENER_OTA_CHARACTERISTIC_UUID;

        mOtaStarted = false;
        mAborted = false;
        mSucceeded = false;
        mFailed = false;

        mConnection.connect(device);
    }

    /** 用户主动终止升级：会断开 GATT 连接。 */
    public void abort() {
        // The flag is set before disconnecting so the disconnect callback does not report a
        // failure.
        mAborted = true;
        mMain.removeCallbacksAndMessages(null);
        if (mController != null) mController.reset(false);
        if (mConnection != null) mConnection.disconnect();
    }

    /** 释放资源。 */
    public void release() {
        mMain.removeCallbacksAndMessages(null);
        if (mController != null) mController.reset(false);
        if (mConnection != null) {
            mConnection.clearAll(true);
            mConnection = null;
        }
        mController = null;
    }

    private void startOtaIfNeeded() {
        // Guards against both the MTU callback and the delayed fallback starting the update. If
        // services are not yet available, it returns without setting the flag, so a later trigger
        // can still start it.
        if (mOtaStarted) return;
        if (mConnection == null || mConnection.getServices() == null) return;
        mOtaStarted = true;
        // Drops the pending fallback once the update starts from the MTU callback.
        mMain.removeCallbacksAndMessages(null);
        LogUtil.d(TAG + " startOta: " + mOtaSetting);
        if (mController != null) mController.startOta(mOtaSetting);
    }

    private final GattConnection.ConnectionCallback mConnCallback =
            new GattConnection.ConnectionCallback() {
                @Override
                public void onConnectionStateChange(int state, GattConnection connection, int status) {
                    LogUtil.d(TAG + " connection state=" + state + " status=0x" + Integer.toHexString(status));
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        // The update waits on this MTU request; the delayed post covers the case
                        // where no MTU change is reported.
                        connection.updateMtu(REQUEST_MTU);
                        mMain.postDelayed(() -> startOtaIfNeeded(), MTU_FALLBACK_DELAY);
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        if (mController != null) mController.reset(false);
                        // Reports a drop only when no abort or final result explains it. Unlike
                        // the controller results, this failure is not posted to mMain.
                        if (!mAborted && !mSucceeded && !mFailed && mCallback != null) {
                            mCallback.onFailure("升级中断，连接断开 0x" + Integer.toHexString(status));
                        }
                    }
                }

                @Override
                public void onMtuChanged(int mtu, GattConnection connection) {
                    LogUtil.d(TAG + " mtu changed=" + mtu);
                    startOtaIfNeeded();
                }

                @Override
                public void onNotify(byte[] value, UUID serviceUuid, UUID characteristicUuid,
                                     GattConnection connection) {
                    // Device notifications are fed to the controller, which drives the OTA
                    // exchange from them.
                    if (mController != null) mController.pushNotification(value);
                }
            };

    private final OtaController.GattOtaCallback mOtaCallback = new OtaController.GattOtaCallback() {
        @Override
        public void onOtaStatusChanged(int code, String error, GattConnection connection,
                                       OtaController controller) {
            LogUtil.d(TAG + " ota status=0x" + Integer.toHexString(code) + " " + error);
            // Intermediate status codes are only logged.
            if (!OtaStatusCode.isComplete(code)) return;
            if (code == OtaStatusCode.SUCCESS) {
                mSucceeded = true;
                if (mCallback != null) mMain.post(() -> mCallback.onSuccess());
            } else {
                // A failure reported by the device, or a lost link, needs no stopOta. Otherwise
                // the controller is told to stop while the link is still up.
                if (code != OtaStatusCode.FAIL_DEVICE_RESULT && connection != null && connection.isConnected()) {
                    controller.stopOta();
                }
                // Skipped after an abort or a success, so neither of those is followed by a
                // failure report.
                if (!mAborted && !mSucceeded && mCallback != null) {
                    mFailed = true;   // the device's disconnect that follows reports nothing more
                    mMain.post(() -> mCallback.onFailure(error));
                }
            }
        }

        @Override
        public void onOtaProgressUpdate(int progress, GattConnection connection, OtaController controller) {
            if (mCallback != null) mMain.post(() -> mCallback.onProgress(progress));
        }

        @Override
        public void onLog(String content) {
            LogUtil.d(TAG + " " + content);
        }
    };
}
