/*
 * A firmware upgrade of one device type, as DeviceDfuFactory hands it out.
 */
package com.ttlock.bl.sdk.dfu;

import android.content.Context;

public interface DeviceDfuHandler {

    DeviceType getSupportedDeviceType();

    /**
     * Asks the server for upgrade info with the client id and access token, then upgrades.
     */
    void startDfu(Context context, DeviceDfuModel deviceModel, String clientId, String accessToken, DfuCallback callback);

    /**
     * Upgrades with the given package (JSON holding the download url), without the server.
     */
    void startDfu(Context context, DeviceDfuModel deviceModel, String firmwarePackage, DfuCallback callback);

    void abortDfu();

    boolean hasToken();
}
