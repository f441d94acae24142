/*
 * Why an water meter operation failed. REQUEST_ERROR carries the server's meter code, message
 * and detail of the refusal it reports.
 */
package com.ttlock.bl.sdk.watermeter.model;

public enum WaterMeterError {
    NET_ERROR("The command server could not be reached"),
    REQUEST_ERROR("The command server refused the request"),
    CONNECT_FAIL("The meter could not be connected or disconnected"),
    NO_RESPONSE("No answer from the meter");

    private int subCode;
    private String errorMsg;
    private String description;
    private final String text;

    WaterMeterError(String description) {
        this.text = description;
        this.errorMsg = description;
        this.description = description;
    }

    /**
     * This constant back to its own text, without the meter details an earlier refusal set.
     */
    public WaterMeterError withoutDetails() {
        subCode = 0;
        errorMsg = description = text;
        return this;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
