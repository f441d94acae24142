/*
 * The water meter's operation arguments: the shared ones plus cubic-metre values.
 */
package com.ttlock.bl.sdk.watermeter.model;

import com.ttlock.bl.sdk.meter.model.MeterConnectParam;

/**
 * Adds the cubic-metre values of water meter operations to the shared arguments. Remaining water
 * is kept as text, while total usage and recharge volume are doubles, and until set they are null
 * or 0.
 */
public class ConnectParam extends MeterConnectParam {
    private String remainderM3;
    private double totalUsage;
    private double rechargeM3;

    public String getRemainderM3() {
        return remainderM3;
    }

    public void setRemainderM3(String remainderM3) {
        this.remainderM3 = remainderM3;
    }

    public double getTotalUsage() {
        return totalUsage;
    }

    public void setTotalUsage(double totalUsage) {
        this.totalUsage = totalUsage;
    }

    public double getRechargeM3() {
        return rechargeM3;
    }

    public void setRechargeM3(double rechargeM3) {
        this.rechargeM3 = rechargeM3;
    }
}
