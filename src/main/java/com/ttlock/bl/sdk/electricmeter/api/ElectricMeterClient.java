/*
 * Entry point for electric meters. Call prepareBTService and init (command server URL and
 * credentials) first; each operation then runs through the command server and the meter, one at a
 * time, and ends in its callback on the main thread.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import android.content.Context;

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

import java.util.Map;

/**
 * Each operation method first gives a command type number and its callback to the shared
 * ElectricMeterCommandHolder, then starts the matching request on api. The numbers run from 1 to
 * 16; 11 is not used by any method here.
 */
public class ElectricMeterClient {
    /**
     * This single shared instance is what getDefault returns, and GattCallbackHelper reaches api
     * through it.
     */
    private static final ElectricMeterClient INSTANCE = new ElectricMeterClient();

    /**
     * Package-private so that GattCallbackHelper can forward connect, data and connection-loss
     * events into this same api object.
     */
    final ElectricMeterApi api = new ElectricMeterApi();

    public static ElectricMeterClient getDefault() {
        return INSTANCE;
    }

    /**
     * Prepares the shared GattCallbackHelper singleton, the same one ElectricMeterManager is built
     * on.
     */
    public void prepareBTService(Context context) {
        GattCallbackHelper.getInstance().prepare(context);
    }

    public void init(String commandUrl, String clientId, String accessToken) {
        api.init(commandUrl, clientId, accessToken);
    }

    /**
     * Scanning delegates straight to api and holds no callback in the command holder.
     */
    public void startScan(ScanElectricMeterCallback callback) {
        api.startScan(callback);
    }

    public void stopScan() {
        api.stopScan();
    }

    /**
     * The raw map of bind parameters is passed to api as it is. The callback is held before the
     * request starts, so it is already registered when the request begins.
     */
    public void add(Map params, AddCallback callback) {
        hold(1, callback);
        api.startBatchBind(params);
    }

    /**
     * Both add overloads use command type 1; this one takes the name, MAC, pay mode and price one
     * by one instead of as a map.
     */
    public void add(String name, String mac, int payMode, double price, AddCallback callback) {
        hold(1, callback);
        api.startBatchBindWithInfo(name, mac, payMode, price);
    }

    public void delete(String mac, DeleteCallback callback) {
        hold(2, callback);
        api.startBatchUnBind(mac);
    }

    /**
     * Work mode is sent as a pay mode together with a price.
     */
    public void setWorkMode(String mac, int payMode, double price, SetWorkModeCallback callback) {
        hold(3, callback);
        api.startUpdatePayMode(mac, payMode, price);
    }

    public void setMaxPower(String mac, int maxPower, SetMaxPowerCallback callback) {
        hold(4, callback);
        api.startUpdateMaxPower(mac, maxPower);
    }

    public void setPowerOnOff(String mac, boolean isOn, SetPowerOnOffCallback callback) {
        hold(5, callback);
        api.startSetPowerOnOff(mac, isOn);
    }

    public void clearRemainingElectricity(String mac, ClearRemainingElectricityCallback callback) {
        hold(6, callback);
        api.startClearMeter(mac);
    }

    public void readData(String mac, ReadDataCallback callback) {
        hold(7, callback);
        api.startQueryState(mac);
    }

    public void enterUpgradeMode(String mac, EnterUpgradeModeCallback callback) {
        hold(8, callback);
        api.startUpgradeMeter(mac);
    }

    public void getFeatureValue(String mac, GetFeatureValueCallback callback) {
        hold(9, callback);
        api.startQueryFeatureValue(mac);
    }

    /**
     * The money amount and the kWh amount are both passed on as given.
     */
    public void recharge(String mac, double chargeAmount, double chargeKwh, ChargeCallback callback) {
        hold(10, callback);
        api.startRecharge(mac, chargeAmount, chargeKwh);
    }

    /**
     * Command type 12; the remaining kWh goes to api as text, not as a number.
     */
    public void setRemainingElectricity(String mac, String remainderKwh, SetRemainingElectricityCallback callback) {
        hold(12, callback);
        api.startSetRemainderKwh(mac, remainderKwh);
    }

    public void reset(String mac, ResetCallback callback) {
        hold(13, callback);
        api.startReset(mac);
    }

    public void getDeviceInfo(String mac, GetDeviceInfoCallback callback) {
        hold(14, callback);
        api.startGetDeviceInfo(mac);
    }

    public void configServer(String mac, String serverAddress, int port, ConfigServerCallback callback) {
        hold(15, callback);
        api.startConfigServer(mac, serverAddress, port);
    }

    public void configApn(String mac, String apn, ConfigApnCallback callback) {
        hold(16, callback);
        api.startConfigApn(mac, apn);
    }

    /**
     * Every operation method passes through this one place to register its callback.
     */
    private void hold(int commandType, ElectricMeterCallback callback) {
        ElectricMeterCommandHolder.getInstance().hold(commandType, callback);
    }
}
