/*
 * Wraps the open platform's upgrade endpoints for meters, presence sensors and wireless keypads.
 * Each public method supplies a path and its id parameters to post. post adds clientId,
 * accessToken and the current time as date, then sends the form to host plus path through
 * OkHttpRequest. Every call blocks until the reply arrives, and a network failure returns "".
 */
package com.ttlock.bl.sdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 * The open platform's upgrade calls. Each returns the server's JSON reply, or "" on a network
 * failure.
 */
public class ResponseService {
    /**
     * Base URL of the open platform; a setting, so a test or an app can point it elsewhere.
     */
    public static String host = "https://api.example/v3";

    /**
     * The meter calls differ only in path and in the name of the id key.
     */
    public static String getElectricMeterUpgradeInfo(String clientId, String accessToken, int electricMeterId) {
        return post("/electricMeter/getUpgradeInfo", clientId, accessToken, "electricMeterId", electricMeterId);
    }

    public static String electricMeterUpgradeSuccess(String clientId, String accessToken, int electricMeterId) {
        return post("/electricMeter/upgradeSuccess", clientId, accessToken, "electricMeterId", electricMeterId);
    }

    public static String getWaterMeterUpgradeInfo(String clientId, String accessToken, int waterMeterId) {
        return post("/waterMeter/getUpgradeInfo", clientId, accessToken, "waterMeterId", waterMeterId);
    }

    public static String waterMeterUpgradeSuccess(String clientId, String accessToken, int waterMeterId) {
        return post("/waterMeter/upgradeSuccess", clientId, accessToken, "waterMeterId", waterMeterId);
    }

    public static String getHumanPresenceSensorUpgradeInfo(String clientId, String accessToken, int sensorId) {
        return post("/humanPresenceSensor/getUpgradeInfo", clientId, accessToken, "sensorId", sensorId);
    }

    public static String humanPresenceSensorUpgradeSuccess(String clientId, String accessToken, int sensorId) {
        return post("/humanPresenceSensor/upgradeSuccess", clientId, accessToken, "sensorId", sensorId);
    }

    /**
     * Keypads also need a slot number, since one id can cover several slots.
     */
    public static String getWirelessKeypadUpgradeInfo(String clientId, String accessToken, int keypadId, int slotNumber) {
        return post("/wirelessKeypad/getUpgradeInfo", clientId, accessToken, "wirelessKeypadId", keypadId,
                "slotNumber", slotNumber);
    }

    /**
     * A null featureValue is left out of the form, because sendPost skips null values.
     */
    public static String wirelessKeypadUpgradeSuccess(String clientId, String accessToken, int keypadId, int slotNumber, String featureValue) {
        return post("/wirelessKeypad/upgradeSuccess", clientId, accessToken, "wirelessKeypadId", keypadId,
                "slotNumber", slotNumber, "featureValue", featureValue);
    }

    /**
     * keyValues alternates key and value, and each key must be a String.
     */
    private static String post(String path, String clientId, String accessToken, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientId);
        params.put("accessToken", accessToken);
        // Sent as epoch milliseconds, taken at the moment of each call.
        params.put("date", System.currentTimeMillis());
        // Walks the list in pairs; an odd trailing key is ignored. Example: ("sensorId", 7) adds
        // one entry. A repeated key keeps its last value and can overwrite clientId, accessToken
        // or date.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // host is read on every call, so a change applies to later requests. It should have no
        // trailing slash, because each path starts with one.
        return OkHttpRequest.sendPost(host + path, params);
    }
}
