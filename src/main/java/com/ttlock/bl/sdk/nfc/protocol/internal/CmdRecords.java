/*
 * Pairs one request with its answer, filled in later through setBack, and renders either as
 * upper-case hex.
 */
package com.ttlock.bl.sdk.nfc.protocol.internal;

import com.ttlock.bl.sdk.util.DigitUtil;

/**
 * One request sent to the tag and its answer (null when the exchange failed).
 */
public class CmdRecords {
    private final byte[] request;
    private byte[] back;

    public CmdRecords(byte[] request) {
        this.request = request;
    }

    public byte[] getRequest() {
        return request;
    }

    public byte[] getBack() {
        return back;
    }

    public void setBack(byte[] back) {
        this.back = back;
    }

    public String getSrequest() {
        // Null renders as an empty string, so a record with no answer still yields text instead of
        // throwing.
        return request == null ? "" : DigitUtil.byteArrayToUpperHexString(request);
    }

    public String getSback() {
        return back == null ? "" : DigitUtil.byteArrayToUpperHexString(back);
    }
}
