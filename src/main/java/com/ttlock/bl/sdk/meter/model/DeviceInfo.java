/*
 * The meter's cellular (CAT-1) module details, one field per GET_DEVICE_INFO_* step the server
 * explains.
 */
package com.ttlock.bl.sdk.meter.model;

/**
 * Plain holder whose field names match MeterRequestResult's catOne getters. A field that no step
 * has filled reads null, or 0 for catOneRssi.
 */
public class DeviceInfo {
    private String catOneNodeId;
    private String catOneOperator;
    private String catOneImsi;
    /**
     * The only numeric field, so an unset value reads as 0 rather than null and can't be told
     * apart from a reported 0.
     */
    private int catOneRssi;
    private String catOneCardNumber;

    public String getCatOneNodeId() {
        return catOneNodeId;
    }

    public void setCatOneNodeId(String catOneNodeId) {
        this.catOneNodeId = catOneNodeId;
    }

    public String getCatOneOperator() {
        return catOneOperator;
    }

    public void setCatOneOperator(String catOneOperator) {
        this.catOneOperator = catOneOperator;
    }

    public String getCatOneImsi() {
        return catOneImsi;
    }

    public void setCatOneImsi(String catOneImsi) {
        this.catOneImsi = catOneImsi;
    }

    public int getCatOneRssi() {
        return catOneRssi;
    }

    public void setCatOneRssi(int catOneRssi) {
        this.catOneRssi = catOneRssi;
    }

    public String getCatOneCardNumber() {
        return catOneCardNumber;
    }

    public void setCatOneCardNumber(String catOneCardNumber) {
        this.catOneCardNumber = catOneCardNumber;
    }
}
