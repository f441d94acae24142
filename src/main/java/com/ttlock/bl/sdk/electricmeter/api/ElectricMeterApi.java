/*
 * Drives electric meter operations as a loop between a remote command server and a Bluetooth
 * device. Each start method stores its target in the shared ConnectParam, sets commandUsage and
 * begins with the GET_RANDOM_KEY command. executeCommand posts the current state from a pool
 * thread and handles the reply on the main thread. A successful reply carries a hex command that
 * is written to the device, and the device's answer, passed to handleResponse, goes back with the
 * server's next command until the server reports the operation finished and the stored callback
 * hears of success. Because command, commandUsage, the relayed responses and requestResult are
 * instance fields, only one operation can run at a time.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ttlock.bl.sdk.base.BaseSDKApi;
import com.ttlock.bl.sdk.base.BaseScanManager;
import com.ttlock.bl.sdk.electricmeter.callback.AddCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ChargeCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ClearRemainingElectricityCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ConfigApnCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ConfigServerCallback;
import com.ttlock.bl.sdk.electricmeter.callback.DeleteCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ElectricMeterCallback;
import com.ttlock.bl.sdk.electricmeter.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.electricmeter.callback.GetDeviceInfoCallback;
import com.ttlock.bl.sdk.electricmeter.callback.GetFeatureValueCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ReadDataCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ResetCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ScanElectricMeterCallback;
import com.ttlock.bl.sdk.electricmeter.callback.SetMaxPowerCallback;
import com.ttlock.bl.sdk.electricmeter.callback.SetPowerOnOffCallback;
import com.ttlock.bl.sdk.electricmeter.callback.SetRemainingElectricityCallback;
import com.ttlock.bl.sdk.electricmeter.callback.SetWorkModeCallback;
import com.ttlock.bl.sdk.electricmeter.model.ConnectParam;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterError;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterInfo;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterRequestResult;
import com.ttlock.bl.sdk.entity.FirmwareInfo;
import com.ttlock.bl.sdk.meter.model.DeviceInfo;
import com.ttlock.bl.sdk.net.OkHttpRequest;
import com.ttlock.bl.sdk.service.ThreadPool;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.GsonUtil;

import java.util.HashMap;
import java.util.Map;

// 智能电表设备API
class ElectricMeterApi extends BaseSDKApi {

    /**
     * Reply handling and every callback run on the main thread, because executeCommand posts its
     * result handling through this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Default endpoint; init replaces it, and postRequest always posts to whatever value it holds.
     */
    private String commandUrl = "https://servlet.example/electricMeterCommand/executeCommand";

    /**
     * Both credentials stay null until init runs, and buildParams puts them into every request as
     * they are.
     */
    private String clientId;
    private String accessToken;

    /**
     * Server step to run next. It starts as GET_RANDOM_KEY and is replaced by the server's next
     * command in handleResponse, and it decides which response field the device's answer is stored
     * in.
     */
    private String command;     // 当前命令
    /**
     * Names the operation. It is sent with every request and selects the extra parameters in
     * buildParams, so it must not be null when buildParams runs, as a switch on a null String
     * throws.
     */
    private String commandUsage;        // 命令用途
    /**
     * Latest server reply. It supplies the device command, the next command and usage, and the
     * values read by notifySuccess and fillDeviceInfo.
     */
    private ElectricMeterRequestResult requestResult;

    /**
     * Hex of the device's reply to GET_RANDOM_KEY, sent with every later request until
     * clearPending empties it.
     */
    private String randomResponse;
    /**
     * Hex of the device's latest reply to any other command. It is overwritten each round and
     * relayed like randomResponse.
     */
    private String executeResponse;

    /**
     * Created fresh by startGetDeviceInfo, filled one field per round by fillDeviceInfo, then
     * handed to the GetDeviceInfoCallback.
     */
    private DeviceInfo deviceInfo;      // 获取设备信息

    private BaseScanManager scanManager;

    /**
     * Blocking HTTP POST of the parameter map; executeCommand calls it only from a pool thread, so
     * the main thread never waits on the network.
     */
    public String postRequest(Map map) {
        return OkHttpRequest.sendPost(commandUrl, map);
    }

    /**
     * Must run before any operation so that requests carry the credentials and go to the chosen
     * endpoint.
     */
    public void init(String url, String clientId, String accessToken) {
        this.commandUrl = url;
        this.clientId = clientId;
        this.accessToken = accessToken;
    }

    /**
     * Creates the scan manager on first use and scans only for devices that advertise this service
     * UUID; a second call reuses the same manager.
     */
    public void startScan(ScanElectricMeterCallback scanElectricMeterCallback) {
        if (scanManager == null) {
            scanManager = new BaseScanManager();
        }
        String serviceUUID = "00001410-0000-1000-8000-00805f9b34fb";
        scanManager.startScan(serviceUUID, scanElectricMeterCallback);
    }

    /**
     * Dropping the manager after stopping means the next startScan builds a new one.
     */
    public void stopScan() {
        if (scanManager != null) {
            scanManager.stopScan();
            scanManager = null;
        }
    }

    /**
     * 复位
     * @param mac
     */
    public void startReset(String mac) {
        // Every start method follows this pattern. It replaces the shared ConnectParam on the
        // manager singleton, which buildParams and handleResult read the MAC from, then sets
        // commandUsage and begins with GET_RANDOM_KEY.
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "RESET";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    //////////////////////////////////////////////////////////////
    // 升级, 获取设备信息 , 查询特征值,状态,复位
    //////////////////////////////////////////////////////////////

    /**
     * 升级
     *
     * @param mac
     */
    public void startUpgradeMeter(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "UPGRADE_METER";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 获取设备信息
     *
     * @param mac
     */
    public void startGetDeviceInfo(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        // A new DeviceInfo for each call, so values from an earlier query do not carry into this
        // one.
        deviceInfo = new DeviceInfo();

        commandUsage = "GET_DEVICE_INFO";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 查询特征值
     *
     * @param mac
     */
    public void startQueryFeatureValue(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "QUERY_FEATURE_VALUE";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 查询状态
     *
     * @param mac
     */
    public void startQueryState(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "QUERY_STATE";
        command = "GET_RANDOM_KEY";
        executeCommand();

    }

    //////////////////////////////////////////////////////////////
    // 绑定 解绑
    //////////////////////////////////////////////////////////////

    /**
     * 绑定
     *
     * @param params
     */
    public void startBatchBind(Map params) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setParams(params);

        // The MAC is copied only when the map holds a non-empty value under mac. With a null map,
        // buildParams falls back to the name, pay mode and price fields, none of which this method
        // sets.
        if(params != null && !TextUtils.isEmpty((CharSequence) params.get("mac"))){
            connectParam.setMac((String) params.get("mac"));
        }

        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "BATCH_BIND";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 绑定 直接设置PayMode, price
     *
     * @param name
     * @param mac
     * @param payMode
     * @param price
     */
    public void startBatchBindWithInfo(String name, String mac, int payMode, double price) {

        // No raw map is set here, so buildParams builds the bind fields from name, payMode and
        // price.
        ConnectParam connectParam = new ConnectParam();
        connectParam.setName(name);
        connectParam.setMac(mac);
        connectParam.setPayMode(payMode);
        connectParam.setPrice(price);

        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "BATCH_BIND";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 解绑
     *
     * @param mac
     */
    public void startBatchUnBind(String mac) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "BATCH_UN_BIND";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    //////////////////////////////////////////////////////////////
    // 设置接口
    //////////////////////////////////////////////////////////////

    /**
     * 设置电量
     *
     * @param mac
     * @param remainderKwh
     */
    public void startSetRemainderKwh(String mac, String remainderKwh) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setRemainderKwh(remainderKwh);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "SET_REMAINDER_KWH";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 开关电
     *
     * @param mac
     * @param isOn
     */
    public void startSetPowerOnOff(String mac, boolean isOn) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        // buildParams sends this as onOff 1 for true and 0 for false.
        connectParam.setPowerOn(isOn);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);


        commandUsage = "SET_ON_OFF";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 清空电表
     *
     * @param mac
     */
    public void startClearMeter(String mac) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "CLEAR_METER";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 修改最大功率
     *
     * @param mac
     * @param maxPower
     */
    public void startUpdateMaxPower(String mac, int maxPower) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setMaxPower(maxPower);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "UPDATE_MAX_POWER";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 修改支付模式
     *
     * @param mac
     * @param payMode
     * @param price
     */
    public void startUpdatePayMode(String mac, int payMode, double price) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        // buildParams sends price only when payMode is 1 and drops it for any other mode.
        connectParam.setPayMode(payMode);
        connectParam.setPrice(price);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "UPDATE_PAY_MODE";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 充值
     *
     * @param mac
     * @param chargeAmount
     * @param chargeKwh
     */
    public void startRecharge(String mac, double chargeAmount, double chargeKwh) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        // buildParams leaves a zero amount out of the request, while chargeKwh is always sent.
        connectParam.setChargeAmount(chargeAmount);
        connectParam.setChargeKwh(chargeKwh);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "RECHARGE";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 配置服务器
     *
     * @param mac
     * @param serverAddress
     * @param port
     */
    public void startConfigServer(String mac, String serverAddress, int port) {

        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setServerAddress(serverAddress);
        connectParam.setPort(port);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "CONFIG_SERVER";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }

    /**
     * 配置APN
     *
     * @param mac
     * @param apn
     */
    public void startConfigApn(String mac, String apn) {
        ConnectParam connectParam = new ConnectParam();
        connectParam.setMac(mac);
        connectParam.setApn(apn);
        ElectricMeterManager.getInstance().setConnectParam(connectParam);

        commandUsage = "CONFIG_APN";
        command = "GET_RANDOM_KEY";
        executeCommand();
    }


    /**
     * One round trip to the server. The POST runs on the pool thread, then handling moves to the
     * main thread. An empty body fails with NET_ERROR and unparseable JSON with REQUEST_ERROR. A
     * finished result triggers notifySuccess, a successful one goes to handleResult to reach the
     * device, and any other reply fails with REQUEST_ERROR carrying the meter's details.
     */
    private void executeCommand() {
        ThreadPool.getThreadPool().execute(() -> {
            String postResult = postRequest(buildParams());
            handler.post(() -> {
                if (TextUtils.isEmpty(postResult)) {
                    notifyFail(ElectricMeterError.NET_ERROR);
                    return;
                }
                ElectricMeterRequestResult result = GsonUtil.toObject(postResult, ElectricMeterRequestResult.class);
                ElectricMeterError error = ElectricMeterError.REQUEST_ERROR.withoutDetails();
                if (result == null) {
                    notifyFail(error);
                    return;
                }
                // Saved before branching so that notifySuccess, handleResponse and
                // sendCommandToDevice all read this reply.
                requestResult = result;
                // Finish is checked before success, so a final reply goes straight to the callback
                // without another device command.
                if (result.isFinish()) {
                    notifySuccess();
                    return;
                }
                if (result.isSuccess()) {
                    handleResult(requestResult);
                } else {
                    // The server's meter code, English message and detail are attached to
                    // REQUEST_ERROR before it is reported.
                    error.setSubCode(result.getMeterCode());
                    error.setErrorMsg(result.getMeterMsgEn());
                    error.setDescription(result.getMeterDetailInfo());
                    notifyFail(error);
                }
            });
        });
    }

    /**
     * Builds the request from shared state: fixed fields for every call, the relayed device
     * responses when present, then extras chosen by commandUsage. Usages without a case, such as
     * RESET or QUERY_STATE, send only the common fields.
     */
    private Map buildParams() {
        Map map = new HashMap<>();
        // Current time in milliseconds, sent as a string like every value here.
        map.put("date", String.valueOf(System.currentTimeMillis()));
        map.put("clientId", clientId);
        map.put("accessToken", accessToken);
        // The MAC is read from the shared ConnectParam on every round, so replacing that object
        // during an operation changes the MAC that later rounds send.
        map.put("mac", ElectricMeterManager.getInstance().getConnectParam().getMac());
        map.put("command", command);
        map.put("commandUsage", commandUsage);

        // Empty or null responses are left out; after clearPending, the opening request of a new
        // operation carries neither.
        if (!TextUtils.isEmpty(randomResponse)) {
            map.put("randomResponse", randomResponse);
        }

        if (!TextUtils.isEmpty(executeResponse)) {
            map.put("executeResponse", executeResponse);
        }

        switch (commandUsage) {
            case "RECHARGE":
                double chargeAmount = ElectricMeterManager.getInstance().getConnectParam().getChargeAmount();
                // Example: an amount of 0.0 with 5.0 kWh sends only rechargeKwh 5.0, while an
                // amount of 20.0 also adds rechargeAmount 20.0.
                if (!DigitUtil.isZero(chargeAmount)) {
                    map.put("rechargeAmount", String.valueOf(chargeAmount));
                }
                map.put("rechargeKwh", String.valueOf(ElectricMeterManager.getInstance().getConnectParam().getChargeKwh()));

                break;
            case "UPDATE_PAY_MODE":
                int payMode = ElectricMeterManager.getInstance().getConnectParam().getPayMode();
                // Example: payMode 1 with price 0.8 sends price 0.8 and payMode 1; payMode 0 sends
                // payMode 0 alone.
                if (payMode == 1) {
                    map.put("price", String.valueOf(ElectricMeterManager.getInstance().getConnectParam().getPrice()));
                }
                map.put("payMode", String.valueOf(payMode));
                break;
            case "UPDATE_MAX_POWER":
                map.put("maxPower", String.valueOf(ElectricMeterManager.getInstance().getConnectParam().getMaxPower()));
                break;
            case "BATCH_BIND":

                // 说明 APP要直接提供bind相关参数
                if (ElectricMeterManager.getInstance().getConnectParam().getParams() != null) {
                    // putAll copies the caller's map over the fields set above, so a key such as
                    // mac or command in it replaces the earlier value.
                    map.putAll(ElectricMeterManager.getInstance().getConnectParam().getParams());
                } else {
                    // 绑定参数
                    String name = ElectricMeterManager.getInstance().getConnectParam().getName();
                    // The device name is sent under the key number, and only when it is non-empty.
                    if (!TextUtils.isEmpty(name)) {
                        map.put("number", name);
                    }

                    payMode = ElectricMeterManager.getInstance().getConnectParam().getPayMode();
                    if (payMode == 1) {
                        map.put("price", String.valueOf(ElectricMeterManager.getInstance().getConnectParam().getPrice()));
                    }
                    map.put("payMode", String.valueOf(payMode));
                }

                // 设备型号
                FirmwareInfo firmwareInfo = GattCallbackHelper.getInstance().getFirmwareInfo();

                // Model, hardware and firmware revisions are added only when GattCallbackHelper
                // has firmware info at this point.
                if (firmwareInfo != null) {
                    String modelNum = firmwareInfo.getModelNum();
                    String hardwareRevision = firmwareInfo.getHardwareRevision();
                    String firmwareRevision = firmwareInfo.getFirmwareRevision();
                    map.put("modelNum", modelNum);
                    map.put("hardwareRevision", hardwareRevision);
                    map.put("firmwareRevision", firmwareRevision);
                }

                // The timezone offset from DigitUtil goes with every bind request.
                map.put("timezoneRawOffSet", String.valueOf(DigitUtil.getTimezoneOffset()));

                break;

            case "SET_REMAINDER_KWH": {
                // Sent as given, since remainderKwh is already a string.
                map.put("remainderKwh", ElectricMeterManager.getInstance().getConnectParam().getRemainderKwh());
                break;
            }

            case "SET_ON_OFF": {
                map.put("onOff", String.valueOf(ElectricMeterManager.getInstance().getConnectParam().isPowerOn() ? 1 : 0));
                break;
            }

            case "CONFIG_SERVER": {
                String serverAddress = ElectricMeterManager.getInstance().getConnectParam().getServerAddress();
                int port = ElectricMeterManager.getInstance().getConnectParam().getPort();
                // The server address goes as serverUrl and the port as its decimal string.
                map.put("serverUrl", serverAddress);
                map.put("port", String.valueOf(port));
                break;
            }

            case "CONFIG_APN": {
                // The APN is sent under the key catOneApn.
                map.put("catOneApn", ElectricMeterManager.getInstance().getConnectParam().getApn());
                break;
            }
        }
        return map;
    }

    /**
     * Drops the relayed responses of the failed operation; reports nothing when the holder has no
     * callback.
     */
    void notifyFail(ElectricMeterError error) {
        clearPending();
        ElectricMeterCallback electricMeterCallback = ElectricMeterCommandHolder.getInstance().getCallback();
        if (electricMeterCallback != null) {
            electricMeterCallback.onFail(error);
        }
    }

    /**
     * Casts the stored callback to the type that matches the holder's command type, so the two
     * must have been set together. A command type not listed here reaches no callback but still
     * clears the relayed responses.
     */
    private void notifySuccess() {
        int commandType = ElectricMeterCommandHolder.getInstance().getCommandType();
        ElectricMeterCallback callback = ElectricMeterCommandHolder.getInstance().getCallback();
        switch (commandType) {
            case 1:
                // For adds, the result carries the meter id and feature value from the final
                // reply, plus the firmware info read over Bluetooth.
                ElectricMeterInfo electricMeter = new ElectricMeterInfo();
                electricMeter.setElectricMeterId(requestResult.getElectricMeterId());
                electricMeter.setFeatureValue(requestResult.getFeatureValue());
                electricMeter.setFirmwareInfo(GattCallbackHelper.getInstance().getFirmwareInfo());
                ((AddCallback) callback).onAddSuccess(electricMeter);
                break;
            case 2:
                ((DeleteCallback) callback).onDeleteSuccess();
                break;
            case 3:
                ((SetWorkModeCallback) callback).onSetWorkModeSuccess();
                break;
            case 4:
                ((SetMaxPowerCallback) callback).onSetMaxPowerSuccess();
                break;
            case 5:
                ((SetPowerOnOffCallback) callback).onSetPowerOnOffSuccess();
                break;
            case 6:
                ((ClearRemainingElectricityCallback) callback).onClearSuccess();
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
                ((ChargeCallback) callback).onChargeSuccess();
                break;
            case 12:
                ((SetRemainingElectricityCallback) callback).onSetSuccess();
                break;
            case 13:
                ((ResetCallback) callback).onResetSuccess();
                break;

            case 14: {
                // Fills in the field that the final reply explains before handing over the
                // DeviceInfo gathered across rounds.
                fillDeviceInfo();
                ((GetDeviceInfoCallback) callback).onGetSuccess(deviceInfo);
                break;
            }
            case 15:
                ((ConfigServerCallback) callback).onConfigSuccess();
                break;
            case 16:
                ((ConfigApnCallback) callback).onConfigSuccess();
                break;

        }
        // Only the relayed device responses are reset; the next start method sets command and
        // commandUsage again.
        clearPending();
    }

    /**
     * Handles the device's answer to the last written command. It becomes an uppercase hex string
     * with the suffix 0D0A; for example, bytes 0x1A 0x2B give 1A2B0D0A. The string is stored as
     * randomResponse or executeResponse, and the server's next command and usage from
     * requestResult go out in a new round.
     */
    public void handleResponse(byte[] response) {
        String hexResponse = DigitUtil.byteArrayToUpperHexString(response);
        hexResponse = hexResponse + "0D0A";
        // Checked before command is advanced below, so it still names the command the device just
        // answered.
        switch (command) {
            case "GET_RANDOM_KEY":
                randomResponse = hexResponse;
                break;
            default:
                executeResponse = hexResponse;
                break;
        }

        // requestResult must already hold a server reply here, because the next step comes from
        // it.
        command = requestResult.getNextCommand();
        commandUsage = requestResult.getNextCommandUsage();
        executeCommand();
    }

    private void fillDeviceInfo() {

        // Returns when there is no reply, no explainCommand or no DeviceInfo, so other operations
        // pass through unchanged.
        if (requestResult == null || TextUtils.isEmpty(requestResult.getExplainCommand()) || deviceInfo == null) {
            return;
        }

        String explainCommand = requestResult.getExplainCommand();

        // Each reply explains at most one field, so a full DeviceInfo builds up over several
        // rounds; an explainCommand not listed here changes nothing.
        switch (explainCommand) {
            case "GET_DEVICE_INFO_NODE_ID": {
                deviceInfo.setCatOneNodeId(requestResult.getCatOneNodeId());
                break;
            }

            case "GET_DEVICE_INFO_OPERATOR": {
                deviceInfo.setCatOneOperator(requestResult.getCatOneOperator());
                break;
            }

            case "GET_DEVICE_INFO_CARD_IMSI": {
                deviceInfo.setCatOneImsi(requestResult.getCatOneImsi());
                break;
            }

            case "GET_DEVICE_INFO_CARD_RSSI": {
                deviceInfo.setCatOneRssi(requestResult.getCatOneRssi());
                break;
            }

            case "GET_DEVICE_INFO_CARD_NUMBER": {
                deviceInfo.setCatOneCardNumber(requestResult.getCatOneCardNumber());
                break;
            }

        }

    }

    /**
     * Sends the server's command at once if the meter is connected. Otherwise it asks for a
     * connection, but only when the command holder allows one, and it does not send the command
     * itself.
     */
    private void handleResult(ElectricMeterRequestResult result) {
        requestResult = result;

        // 填充设备信息
        fillDeviceInfo();

        if (ElectricMeterManager.getInstance().isConnected(ElectricMeterManager.getInstance().getConnectParam().getMac())) {
            sendCommandToDevice();
        } else {
            if (ElectricMeterCommandHolder.getInstance().canConnect()) {
                ElectricMeterManager.getInstance().connect(ElectricMeterManager.getInstance().getConnectParam().getMac());
            }
        }
    }

    private void clearPending() {
        randomResponse = null;
        executeResponse = null;
    }

    public void sendCommandToDevice() {
        // The server returns the device command as a hex string, which is turned into bytes and
        // written through GattCallbackHelper.
        GattCallbackHelper.getInstance().sendCommand(DigitUtil.hexString2ByteArray(requestResult.getCommandStr()));
    }
}
