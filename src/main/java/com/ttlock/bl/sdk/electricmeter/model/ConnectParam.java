/*
 * The electric meter's operation arguments: the shared ones plus kWh values and the power limit.
 */
package com.ttlock.bl.sdk.electricmeter.model;

import com.ttlock.bl.sdk.meter.model.MeterConnectParam;

/**
 * Fields left unset keep Java's defaults: null for remainderKwh, 0 for maxPower and 0.0 for
 * chargeKwh.
 */
public class ConnectParam extends MeterConnectParam {
    /**
     * Kept as text, unlike the numeric chargeKwh; nothing here parses it.
     */
    private String remainderKwh;
    /**
     * Power limit as a whole number.
     */
    private int maxPower;
    private double chargeKwh;

    public String getRemainderKwh() {
        return remainderKwh;
    }

    public void setRemainderKwh(String remainderKwh) {
        this.remainderKwh = remainderKwh;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public double getChargeKwh() {
        return chargeKwh;
    }

    public void setChargeKwh(double chargeKwh) {
        this.chargeKwh = chargeKwh;
    }
}
