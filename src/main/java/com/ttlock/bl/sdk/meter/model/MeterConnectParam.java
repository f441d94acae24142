/*
 * The target and arguments of one meter operation, shared by both meters; each meter's
 * ConnectParam adds its own units.
 */
package com.ttlock.bl.sdk.meter.model;

import java.util.Map;

/**
 * Plain mutable holder with no validation. Every field starts at its Java default (null, 0, 0.0 or
 * false), so an unset value looks the same as a set zero, false or null.
 */
public class MeterConnectParam {
    private String mac;
    /**
     * A raw Map, so keys and values are untyped and a reader has to cast what it takes out.
     */
    private Map params;
    private String name;
    private int payMode;
    /**
     * Doubles, so amounts are stored as binary fractions; a value such as 0.1 is not held exactly.
     */
    private double price;
    /**
     * False both when never set and when set off.
     */
    private boolean powerOn;
    private double chargeAmount;
    /**
     * The server address, port and APN are stored as given. The port has no range check and is 0
     * unless set.
     */
    private String serverAddress;
    private int port;
    private String apn;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public double getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(double chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }
}
