/*
 * Relays water-meter operations between a remote command service and a Bluetooth meter. Each
 * public operation stores its arguments in a new ConnectParam on WaterMeterConnectManager, sets a
 * usage name and the first step GET_RANDOM_KEY, then posts to the service. sendCommandRequest then
 * writes the returned command bytes to the meter, reports the final result, or reports a failure.
 * When the meter answers, onDataReceived puts the reply hex into the next request and moves to the
 * step the service named. That loop of service request, device write and device reply repeats
 * until the service marks the result finished. The fields command, commandUsage, requestResult and
 * the two response strings hold one operation's state at a time, and setServerInfo must supply the
 * URL, client id and token before an operation starts.
 */
package com.ttlock.bl.sdk.watermeter.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ttlock.bl.sdk.base.BaseSDKApi;
import com.ttlock.bl.sdk.base.BaseScanManager;
import com.ttlock.bl.sdk.entity.FirmwareInfo;
import com.ttlock.bl.sdk.meter.model.DeviceInfo;
import com.ttlock.bl.sdk.net.OkHttpRequest;
import com.ttlock.bl.sdk.service.ThreadPool;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.GsonUtil;
import com.ttlock.bl.sdk.watermeter.callback.AddCallback;
import com.ttlock.bl.sdk.watermeter.callback.ClearRemainingWaterCallback;
import com.ttlock.bl.sdk.watermeter.callback.ConfigApnCallback;
import com.ttlock.bl.sdk.watermeter.callback.ConfigServerCallback;
import com.ttlock.bl.sdk.watermeter.callback.DeleteCallback;
import com.ttlock.bl.sdk.watermeter.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.watermeter.callback.GetDeviceInfoCallback;
import com.ttlock.bl.sdk.watermeter.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.watermeter.callback.ReadDataCallback;
import com.ttlock.bl.sdk.watermeter.callback.RechargeCallback;
import com.ttlock.bl.sdk.watermeter.callback.ResetCallback;
import com.ttlock.bl.sdk.watermeter.callback.ScanWaterMeterCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetRemainingWaterCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetTotalUsageCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetWaterOnOffCallback;
import com.ttlock.bl.sdk.watermeter.callback.SetWorkModeCallback;
import com.ttlock.bl.sdk.watermeter.callback.WaterMeterCallback;
import com.ttlock.bl.sdk.watermeter.model.ConnectParam;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterInfo;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterRequestResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Results and failures reach the caller through the callback held by WaterMeterCallbackManager.
 * They always arrive on the main thread, because every service reply is handled through the
 * handler below.
 */
class WaterMeterCommand extends BaseSDKApi {

    /**
     * Bound to the main looper, so reply parsing, device writes and callbacks run on the main
     * thread while the HTTP call runs on the thread pool.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Default endpoint; setServerInfo replaces it, and each request is posted to whatever value it
     * holds at that moment.
     */
    private String commandUrl = "https://meter-service.example/waterMeterCommand/executeCommand";

    /**
     * Last parsed service reply. It supplies the hex command written to the meter, the next step
     * names read in onDataReceived and the values copied by updateDeviceInfo, so it must be set
     * before any of those runs.
     */
    private WaterMeterRequestResult requestResult;
    /**
     * Current step name sent as command. Each operation starts it at GET_RANDOM_KEY, and
     * onDataReceived replaces it with the step the service named next. onDataReceived also uses it
     * to choose which response field receives the meter's reply.
     */
    private String command;
    private String commandUsage;
    private String clientId;
    private String accessToken;
    /**
     * Meter reply to the GET_RANDOM_KEY step, sent with every later request of the operation until
     * a success dispatch clears it.
     */
    private String randomResponse;
    /**
     * Meter reply to the most recent step other than the random-key step, passed on with the
     * following request in the same way.
     */
    private String executeResponse;
    /**
     * Filled step by step from service results. Only getDeviceInfo creates an instance, and the
     * GET_DEVICE_INFO success callback hands it to the caller.
     */
    private DeviceInfo deviceInfo;
    private BaseScanManager scanManager;

    /**
     * The manager is created on first use and reused by later scans until stopScan drops it. The
     * UUID limits the scan to meters advertising that service.
     */
    public void scanWaterMeter(ScanWaterMeterCallback callback) {
        if (scanManager == null) {
            scanManager = new BaseScanManager();
        }
        scanManager.startScan("00001411-0000-1000-8000-00805f9b34fb", callback);
    }

    /**
     * Blocking POST of the map to the current commandUrl, so it must run off the main thread.
     * sendCommandRequest treats a null or empty return as a network failure.
     */
    public String sendRequest(Map requestMap) {
        return OkHttpRequest.sendPost(commandUrl, requestMap);
    }

    /**
     * Like every operation method below, this replaces the shared ConnectParam, so values such as
     * price or pay mode from an earlier operation are not carried over. The random-key step always
     * comes first, and the usage name tells the service which sequence to run.
     */
    public void upgradeMeter(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "UPGRADE_METER";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void getDeviceInfo(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        // A fresh DeviceInfo per call, so fields collected by updateDeviceInfo during an earlier
        // query do not appear in this one.
        deviceInfo = new DeviceInfo();
        commandUsage = "GET_DEVICE_INFO";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void queryFeatureValue(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "QUERY_FEATURE_VALUE";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void queryState(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "QUERY_STATE";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void reset(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "RESET";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void stopScan() {
        // Reads the field once into a local before stopping. Clearing it afterwards makes the next
        // scanWaterMeter build a new manager.
        BaseScanManager manager = this.scanManager;
        if (manager != null) {
            manager.stopScan();
            scanManager = null;
        }
    }

    public void batchUnBind(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "BATCH_UN_BIND";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * buildParams reads these values at request time, so this must be called before an operation.
     * If it has not been called, clientId and accessToken go into the map as null.
     */
    public void setServerInfo(String commandUrl, String clientId, String token) {
        this.commandUrl = commandUrl;
        this.clientId = clientId;
        this.accessToken = token;
    }

    /**
     * One round trip: build the map and POST on the pool thread, then parse the reply and branch
     * on the main thread.
     */
    private void sendCommandRequest() {
        ThreadPool.getThreadPool().execute(() -> {
            String response = sendRequest(buildParams());
            handler.post(() -> {
                // TextUtils.isEmpty covers both null and empty replies, so any request that
                // returned no body is reported as NET_ERROR.
                if (TextUtils.isEmpty(response)) {
                    notifyFailure(WaterMeterError.NET_ERROR);
                } else {
                    WaterMeterRequestResult result = GsonUtil.toObject(response, WaterMeterRequestResult.class);
                    WaterMeterError error = WaterMeterError.REQUEST_ERROR.withoutDetails();
                    // A body that Gson cannot turn into a result is reported as REQUEST_ERROR with
                    // no meter details.
                    if (result == null) {
                        notifyFailure(error);
                    } else {
                        // Stored before branching because continueCommand, writeCommandToDevice
                        // and the later onDataReceived all read this field.
                        requestResult = result;
                        // Finish is checked before success, so a finished result reports success
                        // with no further device step. Only a result that is neither finished nor
                        // successful fails, with the meter's code, message and detail copied into
                        // the error.
                        if (result.isFinish()) {
                            dispatchSuccessCallback();
                        } else if (result.isSuccess()) {
                            continueCommand();
                        } else {
                            error.setSubCode(result.getMeterCode());
                            error.setErrorMsg(result.getMeterMsgEn());
                            error.setDescription(result.getMeterDetailInfo());
                            notifyFailure(error);
                        }
                    }
                }
            });
        });
    }

    /**
     * Common fields go into every request, and a switch on commandUsage then adds the arguments
     * that usage needs. Usages not listed, such as GET_DEVICE_INFO or RESET, send only the common
     * fields. commandUsage must not be null here, because a switch on a null String throws
     * NullPointerException.
     */
    private Map buildParams() {
        Map requestMap = new HashMap();
        requestMap.put("date", String.valueOf(System.currentTimeMillis()));
        requestMap.put("clientId", clientId);
        requestMap.put("accessToken", accessToken);
        requestMap.put("mac", WaterMeterConnectManager.getInstance().getConnectParam().getMac());
        requestMap.put("command", command);
        requestMap.put("commandUsage", commandUsage);
        // The two responses are added only when non-empty, so a request made while both are null
        // carries neither key, as with the first step after a success has cleared them.
        if (!TextUtils.isEmpty(randomResponse)) {
            requestMap.put("randomResponse", randomResponse);
        }
        if (!TextUtils.isEmpty(executeResponse)) {
            requestMap.put("executeResponse", executeResponse);
        }
        switch (commandUsage) {
            case "BATCH_BIND":
                if (WaterMeterConnectManager.getInstance().getConnectParam().getParams() != null) {
                    //如果不为空 则优先用他的参数
                    requestMap.putAll(WaterMeterConnectManager.getInstance().getConnectParam().getParams());
                } else {
                    String name = WaterMeterConnectManager.getInstance().getConnectParam().getName();
                    if (!TextUtils.isEmpty(name)) {
                        requestMap.put("number", name);
                    }
                    // Without a raw params map, the pay-mode fields are built here. For example,
                    // payMode 1 with price 2.5 sends price "2.5" and payMode "1", while payMode 0
                    // sends only payMode "0".
                    int payMode = WaterMeterConnectManager.getInstance().getConnectParam().getPayMode();
                    if (payMode == 1) {
                        requestMap.put("price", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getPrice()));
                    }
                    requestMap.put("payMode", String.valueOf(payMode));
                }
                // Firmware details are added whenever the GATT helper holds them, whichever branch
                // above supplied the other values.
                FirmwareInfo firmwareInfo = WaterGattCallbackHelper.getInstance().getFirmwareInfo();
                if (firmwareInfo != null) {
                    requestMap.put("modelNum", firmwareInfo.getModelNum());
                    requestMap.put("hardwareRevision", firmwareInfo.getHardwareRevision());
                    requestMap.put("firmwareRevision", firmwareInfo.getFirmwareRevision());
                }
                // Every bind request also carries the offset returned by
                // DigitUtil.getTimezoneOffset as a string.
                requestMap.put("timezoneRawOffSet", String.valueOf(DigitUtil.getTimezoneOffset()));
                break;
            case "UPDATE_PAY_MODE":
                int payMode = WaterMeterConnectManager.getInstance().getConnectParam().getPayMode();
                if (payMode == 1) {
                    requestMap.put("price", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getPrice()));
                }
                requestMap.put("payMode", String.valueOf(payMode));
                break;
            case "RECHARGE":
                double rechargeAmount = WaterMeterConnectManager.getInstance().getConnectParam().getChargeAmount();
                // The amount is left out when DigitUtil.isZero reports zero, but rechargeM3 is
                // always sent. For example, recharge(mac, 0, 10) sends only rechargeM3 "10.0".
                if (!DigitUtil.isZero(rechargeAmount)) {
                    requestMap.put("rechargeAmount", String.valueOf(rechargeAmount));
                }
                requestMap.put("rechargeM3", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getRechargeM3()));
                break;
            case "CONFIG_SERVER":
                String serverAddress = WaterMeterConnectManager.getInstance().getConnectParam().getServerAddress();
                int port = WaterMeterConnectManager.getInstance().getConnectParam().getPort();
                requestMap.put("serverUrl", serverAddress);
                requestMap.put("port", String.valueOf(port));
                break;
            case "CONFIG_APN":
                String apn = WaterMeterConnectManager.getInstance().getConnectParam().getApn();
                requestMap.put("catOneApn", apn);
                break;
            case "SET_TOTAL_M3":
                requestMap.put("totalM3", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().getTotalUsage()));
                break;
            case "SET_REMAINDER_M3":
                // Sent as the caller's string without conversion, unlike the numeric values
                // elsewhere in this switch.
                requestMap.put("remainderM3", WaterMeterConnectManager.getInstance().getConnectParam().getRemainderM3());
                break;
            case "SET_ON_OFF":
                // Encoded as "1" for on and "0" for off.
                requestMap.put("onOff", String.valueOf(WaterMeterConnectManager.getInstance().getConnectParam().isPowerOn() ? 1 : 0));
                break;
        }
        return requestMap;
    }

    private void continueCommand() {
        // Applies any device-info value in the result before the next write, so each value the
        // service decoded from the previous reply is captured.
        updateDeviceInfo();
        String mac = WaterMeterConnectManager.getInstance().getConnectParam().getMac();
        boolean connected = WaterMeterConnectManager.getInstance().isConnected(mac);
        // When the meter is connected, the returned command is written at once. Otherwise a
        // connect starts only if the callback manager allows reconnecting, and this branch writes
        // nothing itself.
        if (connected) {
            //ble is connected
            writeCommandToDevice();
        } else {
            if (WaterMeterCallbackManager.getInstance().shouldReconnect()) {
                //try to connect
                WaterMeterConnectManager.getInstance().connect(mac);
            }
        }
    }

    private void dispatchSuccessCallback() {
        // The command type stored on WaterMeterCallbackManager decides which callback interface
        // the stored callback is cast to. The two must match, or the cast throws
        // ClassCastException. Type 11 and unknown types fall to default and notify nothing.
        int callbackType = WaterMeterCallbackManager.getInstance().getCommandType();
        WaterMeterCallback callback = WaterMeterCallbackManager.getInstance().getCallback();
        switch (callbackType) {
            case 1:
                // Add success combines the meter id and feature value from the final result with
                // the firmware info read over Bluetooth.
                WaterMeterInfo waterMeterInfo = new WaterMeterInfo();
                waterMeterInfo.setWaterMeterId(requestResult.getWaterMeterId());
                waterMeterInfo.setFeatureValue(requestResult.getFeatureValue());
                waterMeterInfo.setFirmwareInfo(WaterGattCallbackHelper.getInstance().getFirmwareInfo());
                ((AddCallback) callback).onAddSuccess(waterMeterInfo);
                break;
            case 2:
                ((DeleteCallback) callback).onDeleteSuccess();
                break;
            case 3:
                ((SetWorkModeCallback) callback).onSetWorkModeSuccess();
                break;
            case 4:
                ((SetTotalUsageCallback) callback).onSetSuccess();
                break;
            case 5:
                ((SetWaterOnOffCallback) callback).onSetSuccess();
                break;
            case 6:
                ((ClearRemainingWaterCallback) callback).onClearSuccess();
                break;
            case 7:
                ((ReadDataCallback) callback).onReadSuccess();
                break;
            case 8:
                ((EnterUpgradeModeCallback) callback).onEnterUpgradeModeSuccess();
                break;
            case 9:
                ((GetFeatureValueCallback) callback).onGetFeatureValueSuccess();
                break;
            case 10:
                ((RechargeCallback) callback).onRechargeSuccess();
                break;
            case 12:
                ((SetRemainingWaterCallback) callback).onSetSuccess();
                break;
            case 13:
                // Applies the final result's device-info value as well, because a finished result
                // reaches this method without passing through continueCommand.
                updateDeviceInfo();
                ((GetDeviceInfoCallback) callback).onGetSuccess(deviceInfo);
                break;
            case 14:
                ((ResetCallback) callback).onResetSuccess();
                break;
            case 15:
                ((ConfigServerCallback) callback).onConfigSuccess();
                break;
            case 16:
                ((ConfigApnCallback) callback).onConfigSuccess();
                break;
            default:
                break;
        }
        // Cleared after every success dispatch, including the default case, so the next operation
        // does not resend these replies.
        clearResponses();
    }

    /**
     * The raw map is kept as params, and buildParams sends it in place of name, pay mode and
     * price. Its "mac" entry, when present and non-empty, becomes the connection target; otherwise
     * the ConnectParam has no mac.
     */
    public void batchBindParams(Map map) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setParams(map);
        if (map != null && !TextUtils.isEmpty((CharSequence) map.get("mac"))) {
            connectParam.setMac((String) map.get("mac"));
        }
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "BATCH_BIND";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * The remainder is kept as the caller's string and sent unchanged as remainderM3.
     */
    public void setRemainderM3(String mac, String remainderM3) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setRemainderM3(remainderM3);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "SET_REMAINDER_M3";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void writeCommandToDevice() {
        // Converts the hex command string from the last service result to bytes and hands them to
        // the GATT helper. The meter's reply arrives later through onDataReceived.
        byte[] commandBytes = DigitUtil.hexString2ByteArray(requestResult.getCommandStr());
        WaterGattCallbackHelper.getInstance().sendCommand(commandBytes);
    }

    private void clearResponses() {
        randomResponse = null;
        executeResponse = null;
    }

    /**
     * Unlike batchBindParams, this sets no raw map, so buildParams sends name as number together
     * with payMode, and adds price only when payMode is 1.
     */
    public void batchBindWithPayMode(String name, String mac, int payMode, double price) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setName(name);
        connectParam.setMac(mac);
        connectParam.setPayMode(payMode);
        connectParam.setPrice(price);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "BATCH_BIND";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * Price is stored in every case, but buildParams sends it only when payMode is 1.
     */
    public void updatePayMode(String mac, int payMode, double price) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setPayMode(payMode);
        connectParam.setPrice(price);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "UPDATE_PAY_MODE";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * buildParams sends the value through String.valueOf of the double, so 12 becomes "12.0".
     */
    public void setTotalUsage(String mac, double totalUsage) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setTotalUsage(totalUsage);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "SET_TOTAL_M3";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void setPowerOn(String mac, boolean powerOn) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setPowerOn(powerOn);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "SET_ON_OFF";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    public void clearMeter(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "CLEAR_METER";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * Both values are stored, and buildParams decides whether the amount is sent.
     */
    public void recharge(String mac, double rechargeAmount, double rechargeM3) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setChargeAmount(rechargeAmount);
        connectParam.setRechargeM3(rechargeM3);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "RECHARGE";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * The address is sent unchanged as serverUrl, and the port as its decimal string.
     */
    public void configServer(String mac, String serverAddress, int port) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setServerAddress(serverAddress);
        connectParam.setPort(port);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "CONFIG_SERVER";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * The APN is sent under the key catOneApn.
     */
    public void configApn(String mac, String apn) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setApn(apn);
        WaterMeterConnectManager.getInstance().setConnectParam(connectParam);
        commandUsage = "CONFIG_APN";
        command = "GET_RANDOM_KEY";
        sendCommandRequest();
    }

    /**
     * Drops the meter replies of the failed operation, then reports through the stored callback,
     * and does nothing more when no callback is registered.
     */
    void notifyFailure(WaterMeterError error) {
        clearResponses();
        WaterMeterCallback callback = WaterMeterCallbackManager.getInstance().getCallback();
        if (callback != null) {
            callback.onFail(error);
        }
    }

    public void onDataReceived(byte[] value) {
        // Converts the reply to upper-case hex and appends the fixed suffix 0D0A, so bytes 0x1a
        // 0x2b become "1A2B0D0A". The reply is filed under the step that produced it. Then command
        // and commandUsage move to the next step named in the last service result, and a new
        // request carries the reply to the service. requestResult must already be set, which holds
        // once a command has been written.
        String response = DigitUtil.byteArrayToUpperHexString(value) + "0D0A";
        switch (command) {
            case "GET_RANDOM_KEY":
                randomResponse = response;
                break;
            default:
                executeResponse = response;
                break;
        }
        command = requestResult.getNextCommand();
        commandUsage = requestResult.getNextCommandUsage();
        sendCommandRequest();
    }

    /**
     * Copies the cellular module values of the last server result into the device info.
     */
    private void updateDeviceInfo() {
        // Calls made before any result, results without an explain command and operations with no
        // DeviceInfo leave deviceInfo untouched.
        if (requestResult == null || TextUtils.isEmpty(requestResult.getExplainCommand()) || deviceInfo == null) {
            return;
        }

        String explainCommand = requestResult.getExplainCommand();
        // Each explain command names one field to copy, and any other value copies nothing.
        switch (explainCommand) {
            case "GET_DEVICE_INFO_CARD_IMSI":
                deviceInfo.setCatOneImsi(requestResult.getCatOneImsi());
                break;
            case "GET_DEVICE_INFO_CARD_NUMBER":
                deviceInfo.setCatOneCardNumber(requestResult.getCatOneCardNumber());
                break;
            case "GET_DEVICE_INFO_CARD_RSSI":
                deviceInfo.setCatOneRssi(requestResult.getCatOneRssi());
                break;
            case "GET_DEVICE_INFO_OPERATOR":
                deviceInfo.setCatOneOperator(requestResult.getCatOneOperator());
                break;
            case "GET_DEVICE_INFO_NODE_ID":
                deviceInfo.setCatOneNodeId(requestResult.getCatOneNodeId());
                break;
        }

    }

}
