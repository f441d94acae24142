/*
 * Keeps the parameters of the session in progress and starts it. Once the sensor is connected the
 * temporary key is asked for first, since every other command is encrypted with it.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import com.ttlock.bl.sdk.humanpresencesensor.command.CommandUtil;
import com.ttlock.bl.sdk.humanpresencesensor.model.ConnectParam;

class ParamStore {
    private static final ParamStore INSTANCE = new ParamStore();

    private ConnectParam connectParam;

    static ParamStore getInstance() {
        return INSTANCE;
    }

    void setConnectParam(ConnectParam connectParam) {
        this.connectParam = connectParam;
    }

    ConnectParam getConnectParam() {
        return connectParam;
    }

    void connect(String sensorMac) {
        SessionHolder.getInstance().setConnectCallback(device -> CommandUtil.getTempKey(connectParam));
        GattCallbackHelper.getInstance().connect(sensorMac);
    }
}
