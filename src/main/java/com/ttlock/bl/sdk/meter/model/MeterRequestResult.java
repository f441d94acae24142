/*
 * The command server's reply to one round, shared by both meters: errcode 0 is success; finish
 * ends the operation; otherwise commandStr (hex) goes to the meter and nextCommand /
 * nextCommandUsage name the following round. explainCommand names the device-info field this
 * reply decodes; meterCode, meterMsgEn and meterDetailInfo tell why the meter or server refused.
 */
package com.ttlock.bl.sdk.meter.model;

import com.ttlock.bl.sdk.entity.ServerError;

public class MeterRequestResult extends ServerError {
    private boolean finish;
    private String commandStr;
    private String nextCommand;
    private String nextCommandUsage;
    private String explainCommand;
    private int meterCode;
    private String meterMsgEn;
    private String meterDetailInfo;
    private String featureValue;
    private String catOneNodeId;
    private String catOneOperator;
    private String catOneImsi;
    private int catOneRssi;
    private String catOneCardNumber;

    public boolean isFinish() {
        return finish;
    }

    public String getCommandStr() {
        return commandStr;
    }

    public String getNextCommand() {
        return nextCommand;
    }

    public String getNextCommandUsage() {
        return nextCommandUsage;
    }

    public String getExplainCommand() {
        return explainCommand;
    }

    public int getMeterCode() {
        return meterCode;
    }

    public String getMeterMsgEn() {
        return meterMsgEn;
    }

    public String getMeterDetailInfo() {
        return meterDetailInfo;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public String getCatOneNodeId() {
        return catOneNodeId;
    }

    public String getCatOneOperator() {
        return catOneOperator;
    }

    public String getCatOneImsi() {
        return catOneImsi;
    }

    public int getCatOneRssi() {
        return catOneRssi;
    }

    public String getCatOneCardNumber() {
        return catOneCardNumber;
    }
}
