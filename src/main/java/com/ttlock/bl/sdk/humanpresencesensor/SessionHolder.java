/*
 * The state of the one sensor session at a time: the scan callback, the operation in progress
 * (its query type, 1 add ... 5 upgrade mode, and its callback) and the step that runs once the
 * sensor is connected.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import com.ttlock.bl.sdk.humanpresencesensor.callback.ConnectCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.HumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ScanHumanPresenceSensorCallback;

class SessionHolder {
    private static final SessionHolder INSTANCE = new SessionHolder();

    private ScanHumanPresenceSensorCallback scanCallback;
    private ConnectCallback connectCallback;
    private HumanPresenceSensorCallback callback;
    private int pendingQuery;

    static SessionHolder getInstance() {
        return INSTANCE;
    }

    void setScanCallback(ScanHumanPresenceSensorCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    ScanHumanPresenceSensorCallback getScanCallback() {
        return scanCallback;
    }

    void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    ConnectCallback getConnectCallback() {
        return connectCallback;
    }

    void setCallback(int query, HumanPresenceSensorCallback callback) {
        this.pendingQuery = query;
        this.callback = callback;
    }

    HumanPresenceSensorCallback getCallback() {
        return callback;
    }

    int getPendingQuery() {
        return pendingQuery;
    }

    /**
     * Scan results are no longer reported.
     */
    void stop() {
        scanCallback = null;
    }

    /**
     * Drops the operation in progress.
     */
    void release() {
        callback = null;
        pendingQuery = 0;
    }

    /**
     * Ends the session.
     */
    void finish() {
        release();
        connectCallback = null;
    }
}
