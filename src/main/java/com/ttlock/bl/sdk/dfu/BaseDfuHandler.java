/*
 * Drives one device's firmware upgrade from start to finish. With a client id and access token, it
 * gets upgrade info from the server through the subclass; otherwise it uses the supplied firmware
 * package. Either way it downloads the package and hands control to the subclass's enterDfuMode.
 * The transfer runs over Nordic DFU, Telink normal OTA or Telink extended OTA, chosen from device
 * type and feature value, and each path is guarded by the same 60-second timeout. Every outcome
 * reaches the caller's DfuCallback on the main thread, and the volatile abort flag silences all
 * later reports once abortDfu or a timeout has run.
 */
package com.ttlock.bl.sdk.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ttlock.bl.sdk.dfu.model.DeviceUpgradeInfo;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterFeature;
import com.ttlock.bl.sdk.entity.LockUpdateInfo;
import com.ttlock.bl.sdk.entity.ServerError;
import com.ttlock.bl.sdk.service.DfuService;
import com.ttlock.bl.sdk.service.ThreadPool;
import com.ttlock.bl.sdk.telink.ble.Device;
import com.ttlock.bl.sdk.telink.ble.Peripheral;
import com.ttlock.bl.sdk.telink.largepacket.TelinkExtendOtaHelper;
import com.ttlock.bl.sdk.util.FeatureValueUtil;
import com.ttlock.bl.sdk.util.GsonUtil;
import com.ttlock.bl.sdk.util.IOUtil;
import com.ttlock.bl.sdk.util.LogUtil;
import com.ttlock.file.FileProviderPath;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public abstract class BaseDfuHandler implements DeviceDfuHandler {

    /**
     * Waiting time before readFeatureValueAfterDfu runs. onDfuCompletedWithAuth picks the Telink
     * value when either Telink path was used, and this one otherwise.
     */
    protected static final long FEATURE_VALUE_DELAY_NORDIC_MS = 4000; // Nordic芯片升级后延迟读取FW时间（毫秒）
    protected static final long FEATURE_VALUE_DELAY_TELINK_MS = 6000; // Telink芯片升级后延迟读取FW时间（毫秒）

    /**
     * Volatile because the main thread and abortDfu write it while thread-pool threads read it
     * during the server request and the result report. Once it is true, every notify method drops
     * its event.
     */
    protected volatile boolean isAborted = false; //升级中止的标记
    /**
     * Reset to true each time a Telink normal connection starts and set false only on OTA success,
     * so a disconnect that follows success is not reported as a failure.
     */
    protected boolean telinkDfuDisconnectFailureCallback = true; //断开连接时是否回调telink升级失败
    /**
     * Once set, onFailure from the extended helper is ignored, so a failure reported after success
     * cannot turn a finished upgrade into an error.
     */
    protected boolean telinkExtendDfuSuccess = false; // 标记telink大文件升级是否成功（避免重复回调）

    // 上下文和参数
    protected Context context;
    protected DeviceDfuModel deviceModel;
    protected String clientId;
    protected String accessToken;
    protected String firmwarePackage;
    protected DfuCallback callback;
    protected String url;

    // 升级信息
    protected DeviceUpgradeInfo upgradeInfo;
    protected LockUpdateInfo deviceUpdateInfo;

    // 运行时组件
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Connection used by the Telink normal path. telinkDfu creates it, and abortDfu and
     * releaseResources drop it.
     */
    protected Device telinkDevice;
    /**
     * telinkExtendDfu creates it lazily and reuses it while it exists. The timeout, abortDfu and
     * releaseResources release it and set it to null, and its presence tells the first two that
     * the extended path is running.
     */
    protected TelinkExtendOtaHelper telinkExtendOtaHelper;

    // 抽象方法：子类实现设备特定业务逻辑
    protected abstract String getUpgradeInfo();

    protected abstract void enterDfuMode();

    protected abstract void upgradeSuccess2Server();

    // Telink 长包升级 回调
    protected final TelinkExtendOtaHelper.Callback telinkExtendOtaCallback = new TelinkExtendOtaHelper.Callback() {
        // Any progress cancels the pending timeout for the rest of the transfer. Speeds are
        // reported as 0 and parts as 0 of 1 because the helper supplies only a percentage.
        @Override
        public void onProgress(int progress) {
            if (isAborted) {
                return;
            }
            // 收到进度说明升级流程正常推进，移除超时监听
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            // The MAC is read before posting, so releaseResources clearing deviceModel afterwards
            // cannot change what the posted callback receives.
            final String deviceMac = deviceModel != null ? deviceModel.getDeviceMac() : null;
            postCallback(callback -> callback.onProgressChanged(deviceMac, progress, 0, 0, 0, 1));
        }

        @Override
        public void onSuccess() {
            if (isAborted) {
                return;
            }
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            // Set before the completion handling so that any onFailure arriving later is ignored.
            telinkExtendDfuSuccess = true;
            LogUtil.d("telink extend ota success");
            if (hasToken()) {
                onDfuCompletedWithAuth();
            } else {
                onDfuCompletedNoAuth();
            }
        }

        @Override
        public void onFailure(String message) {
            if (telinkExtendDfuSuccess || isAborted) {
                return;
            }
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            LogUtil.d("telink extend ota failure: " + message);
            notifyError(1, TextUtils.isEmpty(message) ? "DFU upgrade failed" : message);
        }
    };

    // 公共超时处理 Runnable
    protected final Runnable dfuTimeOutRunnable = () -> {
        // Stops whichever path is running, checked in the same order as abortDfu: a live extended
        // helper first, then Telink normal, otherwise Nordic.
        if (telinkExtendOtaHelper != null) {
            telinkExtendOtaHelper.abort();
            telinkExtendOtaHelper.release();
            telinkExtendOtaHelper = null;
        } else if (isTelinkChip()) {
            // 断开Telink设备
            if (telinkDevice != null) {
                telinkDevice.disconnect();
            }
        } else {
            // 停Nordic升级
            abortNordicUpdateProcess();
            DfuServiceListenerHelper.unregisterProgressListener(context, this.mDfuProgressListener);
        }
        // The error is sent before isAborted is set because notifyError drops events once the flag
        // is true; swapping these two lines would hide the timeout from the caller.
        notifyError(2, "DFU timeout");
        isAborted = true;
    };

    // Nordic DFU 进度监听
    protected final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // Nordic events arrive through the listener that nordicDfu registers with
        // DfuServiceListenerHelper. The connecting, disconnecting and starting events only log.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            // Entering DFU mode is the first sign that the transfer is under way, so the 60-second
            // timeout armed in nordicDfu is cancelled here.
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            postCallback(callback -> callback.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal));
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            // A stage of every transfer, not a failure: the outcome comes with onDfuCompleted or onError.
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            // The listener is unregistered before the abort check, so it is removed even on an
            // aborted run. Completion then takes the same auth or no-auth split as the Telink
            // paths.
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
            if (isAborted) return;
            if (hasToken()) {
                onDfuCompletedWithAuth();
            } else {
                onDfuCompletedNoAuth();
            }
        }

        // Abort and error both cancel the timeout and free resources. When the abort flag is
        // already set they report nothing, because abortDfu has done that cleanup.
        @Override
        public void onDfuAborted(final String deviceAddress) {
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            if (isAborted) return;
            postCallback(callback -> callback.onDfuAborted(deviceAddress));
            releaseResources();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            if (isAborted) return;
            // Every Nordic error reaches the caller as code 1 with the library's message; the
            // error and errorType values are not passed on.
            postCallback(callback -> callback.onDfuError(1, message));
            releaseResources();
        }
    };

    // Telink 普通升级 设备回调
    protected final Device.DeviceStateCallback telinkDeviceCallback = new Device.DeviceStateCallback() {
        @Override
        public void onConnected(Device device) {
            LogUtil.w("telink: # onConnected");
        }

        @Override
        public void onServicesDiscovered(Device device, List services) {
            LogUtil.w("telink: # onServicesDiscovered");
            if (isAborted) {
                return;
            }
            // 查找包含 CHARACTERISTIC_UUID_WRITE 特征的 Service UUID
            UUID targetServiceUuid = null;
            // Scans every service for the Telink write characteristic. The break leaves only the
            // inner loop, so when several services contain it the last one scanned wins; when none
            // does, the device keeps its existing SERVICE_UUID.
            for (Object serviceObj : services) {
                BluetoothGattService service = (BluetoothGattService) serviceObj;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().equals(Device.CHARACTERISTIC_UUID_WRITE)) {
                        targetServiceUuid = service.getUuid();
                        break;
                    }
                }
            }
            if (targetServiceUuid != null) {
                device.SERVICE_UUID = targetServiceUuid;
            }
            // Reads the downloaded firmware from the fixed upgrade path. A null result is reported
            // as error 9 and OTA does not start.
            byte[] firmwareData = IOUtil.readFirmware(OTAUtil.getUpgradeFilePath(context));
            if (firmwareData == null) {
                notifyError(9, "Invalid firmware package ");
                return;
            }
            // The timeout is cancelled only once firmware data is ready and OTA is about to start.
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
            telinkDevice.startOta(firmwareData);
        }

        @Override
        public void onDisconnected(Device device) {
            LogUtil.w("telink: # onDisconnected");
            // A drop before OTA success counts as failure code 1 unless the run was aborted.
            if (telinkDfuDisconnectFailureCallback && !isAborted) {
                notifyError(1, "DFU upgrade failed");
            }
        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            LogUtil.w("telink: # onOtaStateChanged state=" + state);
            if (isAborted) {
                return;
            }
            // State 1 is success, 0 is failure and 2 is progress, as the logs show; other states
            // are ignored. On success the disconnect flag is cleared first, so a later disconnect
            // is not reported as a failure.
            switch (state) {
                case 1:
                    mainHandler.removeCallbacks(dfuTimeOutRunnable);
                    telinkDfuDisconnectFailureCallback = false;
                    LogUtil.d("ota success");
                    if (hasToken()) {
                        onDfuCompletedWithAuth();
                    } else {
                        onDfuCompletedNoAuth();
                    }
                    break;

                case 0:
                    mainHandler.removeCallbacks(dfuTimeOutRunnable);
                    LogUtil.d("ota failure");
                    notifyError(1, "DFU upgrade failed");
                    break;

                case 2:
                    final int progress = device.getOtaProgress(), index = device.getIndex(), total = device.getTotal();
                    LogUtil.d("ota progress : " + progress);
                    // Progress carries the device's own percent and its current index and total,
                    // read now, with both speeds set to 0.
                    postCallback(callback -> callback.onProgressChanged(device.getMacAddress(), progress, 0, 0, index, total));
                    break;
            }
        }
    };

    // 升级后是否需要读取特征值
    protected boolean needReadFeatureValueAfterDfu() {
        return false;
    }

    // 读取FW
    protected void readFeatureValueAfterDfu() {
    }

    /**
     * Clears the abort flag so the handler can run again and posts status 1, then branches on
     * hasToken. With credentials the server decides whether an upgrade is needed and which package
     * to use; without them firmwarePackage is parsed and downloaded with no version check.
     */
    public void startDfu() {
        isAborted = false;
        notifyStatusChanged(1);

        if (hasToken()) {
            // 需鉴权 → 检查升级版本
            checkUpgradeAndGetPackage();
        } else {
            // 无需鉴权 → 用固定packgeFile升级
            deviceUpdateInfo = OTAUtil.getLockUpdateInfo(firmwarePackage);
            downloadUpgradePackage();
        }
    }

    @Override
    public void startDfu(Context context, DeviceDfuModel deviceModel, String clientId, String accessToken, DfuCallback callback) {
        setDfuData(context, deviceModel, clientId, accessToken, null, callback, null);
        startDfu();
    }

    @Override
    public void startDfu(Context context, DeviceDfuModel deviceModel, String firmwarePackage, DfuCallback callback) {
        setDfuData(context, deviceModel, null, null, firmwarePackage, callback, null);
        startDfu();
    }

    /**
     * Post callback to main thread directly.
     */
    private void postCallback(DfuCallbackAction action) {
        // The callback is captured when the action is posted, so the action still reaches the
        // caller if releaseResources clears the field before the main thread runs it. A null
        // callback makes the action a no-op.
        final DfuCallback cb = callback;
        mainHandler.post(() -> {
            if (cb != null) {
                action.accept(cb);
            }
        });
    }

    /**
     * Sets the flag first so every later notify call and library event is silenced, then stops the
     * running path and releases everything. The caller gets no abort or error callback from this
     * method.
     */
    @Override
    public void abortDfu() {
        isAborted = true;
        mainHandler.removeCallbacks(dfuTimeOutRunnable);

        if (telinkExtendOtaHelper != null) {
            telinkExtendOtaHelper.abort();
            telinkExtendOtaHelper.release();
            telinkExtendOtaHelper = null;
        } else if (isTelinkChip()) {
            if (telinkDevice != null) {
                telinkDevice.disconnect();
                telinkDevice = null;
            }
        } else {
            abortNordicUpdateProcess();
        }
        releaseResources();
    }

    protected boolean isUpgradeAborted() {
        return isAborted;
    }

    /**
     * Replaces all inputs at once, and the nulls select behaviour. For example, a null accessToken
     * makes hasToken false, which routes startDfu to the firmwarePackage path.
     */
    public void setDfuData(Context context, DeviceDfuModel deviceModel, String clientId, String accessToken, String firmwarePackage, DfuCallback callback, String url) {
        this.context = context;
        this.deviceModel = deviceModel;
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.firmwarePackage = firmwarePackage;
        this.callback = callback;
        this.url = url;
    }

    // 检查升级更新服务器，获取升级包的在线url
    protected void checkUpgradeAndGetPackage() {
        if (isAborted) return;
        // The server call runs on the thread pool. The flag is checked before and after
        // getUpgradeInfo so a request that returns after abortDfu stops there, and any exception
        // becomes error 4.
        ThreadPool.getThreadPool().execute(() -> {
            try {
                if (isAborted) return;
                String response = getUpgradeInfo();
                if (isAborted) return;
                parseUpgradeResponse(response);
            } catch (Exception e) {
                if (!isAborted) {
                    notifyError(4, e.getMessage());
                }
            }
        });
    }

    protected void parseUpgradeResponse(String response) {
        // Exceptions from parsing or from checkUpgradeStatus are reported as error 4 with the
        // exception message.
        if (isAborted) return;
        try {
            upgradeInfo = GsonUtil.toObject(response, DeviceUpgradeInfo.class);
            checkUpgradeStatus();
        } catch (Exception e) {
            if (isAborted) return;
            notifyError(4, e.getMessage());
        }
    }

    protected void checkUpgradeStatus() {
        if (isAborted) return;
        // The checks run in a fixed order and stop at the first failure: API failure gives 4,
        // unknown status 7, no upgrade needed 10, empty package 9. Only when all pass is the
        // package parsed and downloaded.
        if (!upgradeInfo.isApiSuccess()) {
            notifyError(4, upgradeInfo.getErrorMessage());
            return;
        }
        if (upgradeInfo.isUpgradeStatusUnknown()) {
            notifyError(7, "Device type not supported");
            return;
        }
        if (!upgradeInfo.isNeedUpgrade()) {
            notifyError(10, "No upgrade needed");
            return;
        }
        if (upgradeInfo.firmwarePackage == null || upgradeInfo.firmwarePackage.isEmpty()) {
            notifyError(9, "Firmware package is empty");
            return;
        }
        // 存储锁升级信息并下载升级包
        deviceUpdateInfo = OTAUtil.getLockUpdateInfo(upgradeInfo.firmwarePackage);
        if (!isAborted) {
            downloadUpgradePackage();
        }
    }

    protected void downloadUpgradePackage() {
        if (isAborted) return;
        // The download result arrives through a callback: success hands control to the subclass's
        // enterDfuMode, and failure reports error 4.
        OTAUtil.downloadUpdatePackage(context, deviceUpdateInfo, deviceUpdateInfo.getUrl(), isOk -> {
            if (isAborted) return;
            if (isOk) {
                enterDfuMode();
            } else {
                notifyError(4, "Firmware download failed");
            }
        });
    }

    protected void nordicDfu() {
        if (isAborted) return;

        // Posts status 2 and lets subclasses prepare through beforeNordicDfu. The progress
        // listener is registered before the service starts so that no early event is missed.
        notifyStatusChanged(2);
        beforeNordicDfu();

        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
        // Runs without a foreground notification, forces DFU, and enables buttonless secure DFU
        // and packet receipt notifications, with a 400 ms delay before each data object.
        final DfuServiceInitiator initiator = new DfuServiceInitiator(deviceModel.getDeviceMac()).setForeground(false)
                .setDisableNotification(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setForceDfu(true)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPrepareDataObjectDelay(400L);
        final String filePath = OTAUtil.getUpgradeFilePath(context);
        initiator.setZip(FileProviderPath.getUriForFile(context, new File(filePath)), filePath);
        initiator.start(context, DfuService.class);

        // The timeout is armed after the start call. If neither DFU mode nor completion arrives
        // within 60 s, dfuTimeOutRunnable stops the transfer and reports error 2.
        mainHandler.postDelayed(dfuTimeOutRunnable, 60000);
    }

    protected void beforeNordicDfu() {
    }

    @Override
    public boolean hasToken() {
        // Both values must be non-empty. For example, a client id with an empty token counts as no
        // token and selects the fixed-package path.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(clientId);
    }

    protected void onDfuCompletedWithAuth() {
        if (isAborted) return;
        if (needReadFeatureValueAfterDfu()) {
            // Telink paths wait 6000 ms and Nordic waits 4000 ms; an electric meter with feature
            // 2, for example, waits 6000 ms. Without a feature read, the subclass's
            // upgradeSuccess2Server runs at once.
            long delayTime = isTelinkChip() || isSupportTelinkLongPackageUpgrade() ? FEATURE_VALUE_DELAY_TELINK_MS : FEATURE_VALUE_DELAY_NORDIC_MS;
            mainHandler.postDelayed(this::readFeatureValueAfterDfu, delayTime);
        } else {
            upgradeSuccess2Server();
        }
    }

    protected void onDfuCompletedNoAuth() {
        // No server report is made on this path, so success goes straight to the caller.
        if (isAborted) return;
        notifySuccess();
    }

    protected void startDfuProcess() {
        if (isAborted) return;
        // The extended check comes first, so an electric meter with both feature 1 and feature 2
        // uses the extended path rather than Telink normal.
        if (isSupportTelinkLongPackageUpgrade()) {
            telinkExtendDfu();
        } else if (isTelinkChip()) {
            telinkDfu();
        } else {
            nordicDfu();
        }
    }

    /**
     * 设备是 Telink
     *
     * @return 是/否
     */
    protected boolean isTelinkChip() {
        boolean isTelink = false;
        if (deviceModel != null && deviceModel.getType() != null) {
            final String featureValue = deviceModel.getFeatureValue();
            // Only the two meter types can be Telink, each identified by a different feature
            // value. Keypads, sensors and a null model or type are treated as Nordic.
            switch (deviceModel.getType()) {
                case ELECTRIC_METER:
                    isTelink = FeatureValueUtil.isSupportFeatureValue(featureValue, ElectricMeterFeature.TELINK_CHIP);
                    break;
                case WATER_METER:
                    isTelink = FeatureValueUtil.isSupportFeatureValue(featureValue, 100);
                    break;
                default:
                    break;
            }
        }
        return isTelink;
    }

    /**
     * 校验设备是否支持 Telink 大文件升级功能
     */
    protected boolean isSupportTelinkLongPackageUpgrade() {
        // Only electric meters with feature 2 qualify; every other case, including a null model or
        // type, returns false.
        if (deviceModel == null || deviceModel.getType() == null) {
            return false;
        }
        final DeviceType type = deviceModel.getType();
        switch (type) {
            case ELECTRIC_METER:
                final String featureValue = deviceModel.getFeatureValue();
                return FeatureValueUtil.isSupportFeatureValue(featureValue, ElectricMeterFeature.SUPPORT_TELINK_LONG_PACKAGE_UPGRADE);
            default:
                return false;
        }
    }

    // Telink 平台升级
    protected void telinkDfu() {
        if (isAborted) return;
        notifyStatusChanged(2);
        // The connection starts after a 1500 ms delay, and the flag is checked again in case
        // abortDfu ran in the meantime. The 60-second timeout is armed only after connect is
        // called.
        mainHandler.postDelayed(() -> {
            if (isAborted) return;
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(deviceModel.getDeviceMac());
            // A new Device is built on each run, and the disconnect flag is reset so a drop during
            // this run is reported.
            telinkDevice = new Device(bluetoothDevice, null, -1);
            telinkDevice.setDeviceStateCallback(telinkDeviceCallback);
            telinkDfuDisconnectFailureCallback = true;
            telinkDevice.connect(context);
            mainHandler.postDelayed(dfuTimeOutRunnable, 60000);
        }, 1500);
    }

    // Telink 大文件升级
    protected void telinkExtendDfu() {
        if (isAborted) return;
        notifyStatusChanged(2);
        mainHandler.postDelayed(() -> {
            if (isAborted) return;
            final String upgradeFilePath = OTAUtil.getUpgradeFilePath(context);
            // The success flag is reset for each run, and an existing helper is reused with its
            // callback already attached.
            telinkExtendDfuSuccess = false;
            if (telinkExtendOtaHelper == null) {
                telinkExtendOtaHelper = new TelinkExtendOtaHelper(context);
                telinkExtendOtaHelper.setCallback(telinkExtendOtaCallback);
            }
            telinkExtendOtaHelper.start(deviceModel.getDeviceMac(), upgradeFilePath);
            mainHandler.postDelayed(dfuTimeOutRunnable, 60000);
        }, 1500);
    }

    protected void abortNordicUpdateProcess() {
        if (context == null) return;
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Sends an action intent to the Nordic DFU service through LocalBroadcastManager, and does
        // nothing when context is null.
        final Intent abortAction = new Intent(DfuBaseService.BROADCAST_ACTION);
        abortAction.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
        manager.sendBroadcast(abortAction);
    }

    /**
     * The three notify methods share the same rule: they drop the event once the run is aborted
     * and otherwise deliver it on the main thread through postCallback.
     */
    protected void notifySuccess() {
        if (isAborted) {
            return;
        }
        final String deviceMac = deviceModel != null ? deviceModel.getDeviceMac() : null;
        postCallback(callback -> callback.onDfuSuccess(deviceMac));
    }

    protected void notifyError(final int error, final String message) {
        if (isAborted) {
            return;
        }
        postCallback(callback -> callback.onDfuError(error, message));
    }

    protected void notifyStatusChanged(final int status) {
        if (isAborted) {
            return;
        }
        postCallback(callback -> callback.onStatusChanged(status));
    }

    // 带 token 的 reportUpgradeResult（升级成功后上报服务器）
    protected void reportUpgradeResult(final Callable<String> apiCall) {
        // Runs the subclass's server call on the thread pool and turns the reply into the final
        // result. An empty reply is error 5, a reply that parses to null is error 4, a success
        // flag gives onDfuSuccess, and anything else, including an exception, is error 4 with the
        // message.
        if (isAborted) {
            return;
        }
        ThreadPool.getThreadPool().execute(() -> {
            if (isAborted) return;
            try {
                String response = apiCall.call();
                if (TextUtils.isEmpty(response)) {
                    notifyError(5, "Network error");
                    return;
                }
                ServerError serverError = GsonUtil.toObject(response, ServerError.class);
                if (serverError == null) {
                    notifyError(4, "Server request error");
                    return;
                }
                if (serverError.isSuccess()) {
                    notifySuccess();
                } else {
                    notifyError(4, serverError.getErrmsg());
                }
            } catch (final Exception exception) {
                notifyError(4, exception.getMessage());
            }
        });
    }

    /**
     * Called by abortDfu and after a Nordic abort or error. Because it clears context, callback
     * and every upgrade field, the no-argument startDfu needs setDfuData to run first.
     */
    protected void releaseResources() {
        if (mainHandler != null && dfuTimeOutRunnable != null) {
            mainHandler.removeCallbacks(dfuTimeOutRunnable);
        }
        if (context != null && mDfuProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        }
        if (telinkExtendOtaHelper != null) {
            telinkExtendOtaHelper.release();
            telinkExtendOtaHelper = null;
        }
        telinkDevice = null;
        deviceModel = null;
        upgradeInfo = null;
        deviceUpdateInfo = null;
        context = null;
        callback = null;
    }

    /**
     * Lets postCallback take a lambda that receives the callback captured at post time.
     */
    private interface DfuCallbackAction {
        void accept(DfuCallback callback);
    }
}
