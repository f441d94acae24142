package com.ttlock.bl.sdk.nfc.model;

public class NfcInitResult {
    private final String lockName;
    private final String lockMac;
    /** The lock data to hand to every later operation on this lock. */
    private final String nfcData;

    public NfcInitResult(String lockName, String lockMac, String nfcData) {
        this.lockName = lockName;
        this.lockMac = lockMac;
        this.nfcData = nfcData;
    }

    public String getLockName() {
        return lockName;
    }

    public String getLockMac() {
        return lockMac;
    }

    public String getNfcData() {
        return nfcData;
    }
}
