/*
 * Reports of a firmware upgrade, delivered on the main thread. Status 1 is preparing (server and
 * download), 2 is upgrading (the transfer).
 */
package com.ttlock.bl.sdk.dfu;

public interface DfuCallback {

    void onStatusChanged(int status);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onDfuSuccess(String deviceAddress);

    void onDfuAborted(String deviceAddress);

    void onDfuError(int errorCode, String errorMessage);
}
