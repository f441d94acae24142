/*
 * Entry point for water meters. Call prepareBTService and setServerInfo (command server URL and
 * credentials) first; each operation then runs through the command server and the meter, one at a
 * time, and ends in its callback on the main thread.
 */
package com.ttlock.bl.sdk.watermeter.api;

import android.content.Context;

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

import java.util.Map;

/**
 * A singleton facade. Each operation first stores its command type and callback through hold, then
 * starts the command, so the callback is in place before any result can arrive.
 */
public class WaterMeterClient {
    private static final WaterMeterClient INSTANCE = new WaterMeterClient();

    /**
     * Package-private, so WaterGattCallbackHelper reaches it through getDefault().command to write
     * commands and to deliver meter data and failures.
     */
    final WaterMeterCommand command = new WaterMeterCommand();

    public static WaterMeterClient getDefault() {
        return INSTANCE;
    }

    /**
     * Prepares the shared GATT helper with the context; call this before any meter operation.
     */
    public void prepareBTService(Context context) {
        WaterGattCallbackHelper.getInstance().prepare(context);
    }

    /**
     * Stored on the command, which uses it for every operation that goes through the server.
     */
    public void setServerInfo(String commandUrl, String clientId, String accessToken) {
        command.setServerInfo(commandUrl, clientId, accessToken);
    }

    /**
     * Scanning holds no callback in WaterMeterCallbackManager; the scan callback goes straight to
     * the command.
     */
    public void startScan(ScanWaterMeterCallback callback) {
        command.scanWaterMeter(callback);
    }

    public void stopScan() {
        command.stopScan();
    }

    /**
     * Both add forms hold command type 1 with an AddCallback, so either form ends in the same
     * callback kind.
     */
    public void add(Map params, AddCallback callback) {
        hold(1, callback);
        command.batchBindParams(params);
    }

    public void add(String name, String mac, int payMode, double price, AddCallback callback) {
        hold(1, callback);
        command.batchBindWithPayMode(name, mac, payMode, price);
    }

    /**
     * Each operation pairs a fixed command type with its own callback interface; delete uses type
     * 2.
     */
    public void delete(String mac, DeleteCallback callback) {
        hold(2, callback);
        command.batchUnBind(mac);
    }

    public void setWorkMode(String mac, int payMode, double price, SetWorkModeCallback callback) {
        hold(3, callback);
        command.updatePayMode(mac, payMode, price);
    }

    public void setTotalUsage(String mac, double totalUsage, SetTotalUsageCallback callback) {
        hold(4, callback);
        command.setTotalUsage(mac, totalUsage);
    }

    public void setWaterOnOff(String mac, boolean isOn, SetWaterOnOffCallback callback) {
        hold(5, callback);
        command.setPowerOn(mac, isOn);
    }

    public void clearRemainingWater(String mac, ClearRemainingWaterCallback callback) {
        hold(6, callback);
        command.clearMeter(mac);
    }

    public void readData(String mac, ReadDataCallback callback) {
        hold(7, callback);
        command.queryState(mac);
    }

    public void enterUpgradeMode(String mac, EnterUpgradeModeCallback callback) {
        hold(8, callback);
        command.upgradeMeter(mac);
    }

    public void getFeatureValue(String mac, GetFeatureValueCallback callback) {
        hold(9, callback);
        command.queryFeatureValue(mac);
    }

    /**
     * Both the money amount and the cubic-metre volume are passed to the command unchanged.
     */
    public void recharge(String mac, double rechargeAmount, double rechargeM3, RechargeCallback callback) {
        hold(10, callback);
        command.recharge(mac, rechargeAmount, rechargeM3);
    }

    /**
     * The remaining volume is passed as text, unlike the doubles used by the other operations.
     */
    public void setRemainingWater(String mac, String remainderM3, SetRemainingWaterCallback callback) {
        hold(12, callback);
        command.setRemainderM3(mac, remainderM3);
    }

    public void getDeviceInfo(String mac, GetDeviceInfoCallback callback) {
        hold(13, callback);
        command.getDeviceInfo(mac);
    }

    public void reset(String mac, ResetCallback callback) {
        hold(14, callback);
        command.reset(mac);
    }

    public void configServer(String mac, String serverAddress, int port, ConfigServerCallback callback) {
        hold(15, callback);
        command.configServer(mac, serverAddress, port);
    }

    public void configApn(String mac, String apn, ConfigApnCallback callback) {
        hold(16, callback);
        command.configApn(mac, apn);
    }

    /**
     * All operations, but not scanning, pass through here to store their type and callback in the
     * single WaterMeterCallbackManager.
     */
    private void hold(int commandType, WaterMeterCallback callback) {
        WaterMeterCallbackManager.getInstance().hold(commandType, callback);
    }
}
