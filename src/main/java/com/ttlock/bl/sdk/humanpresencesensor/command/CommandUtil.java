/*
 * Builds each sensor command, encrypts its data and writes it to the connected sensor. The
 * temporary-key request is encrypted with the key derived from the sensor's address, every other
 * command with the temporary key from the sensor's answer.
 */
package com.ttlock.bl.sdk.humanpresencesensor.command;

import com.ttlock.bl.sdk.humanpresencesensor.GattCallbackHelper;
import com.ttlock.bl.sdk.humanpresencesensor.model.ConnectParam;

public class CommandUtil {

    public static void getTempKey(ConnectParam param) {
        send(param, Command.COMM_GET_TEMP_KEY, new byte[0]);
    }

    public static void setSensitivity(ConnectParam param) {
        send(param, Command.COMM_SET_SENSITIVITY, new byte[]{(byte) param.sensitivityValue});
    }

    public static void setLedLight(ConnectParam param) {
        send(param, Command.COMM_CONTROL_LED, new byte[]{(byte) param.ledLightValue});
    }

    public static void querySensitivity(ConnectParam param) {
        send(param, Command.COMM_QUERY_SENSITIVITY, new byte[0]);
    }

    public static void enterUpgradeMode(ConnectParam param) {
        send(param, Command.COMM_ENTER_DFU, new byte[0]);
    }

    private static void send(ConnectParam param, byte commandCode, byte[] data) {
        Command command = new Command(commandCode);
        command.setMac(param.sensorMac);
        command.setData(data, commandCode == Command.COMM_GET_TEMP_KEY ? command.getDefaultAesKey() : param.tempKey);
        GattCallbackHelper.getInstance().sendCommand(command.buildCommand());
    }
}
