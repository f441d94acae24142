/*
 * Holds a lock's identity, versions, Base64 key and tokens, and serialises itself with Gson into
 * the string that encodeNfcData passes to DigitUtil.encodeLockData. Setters fill it in, decode
 * turns a stored Base64 field back into bytes, and the transient state field stays out of the
 * JSON.
 */
package com.ttlock.bl.sdk.nfc.model;

import android.util.Base64;

import com.google.gson.Gson;
import com.ttlock.bl.sdk.util.DigitUtil;

/**
 * What init learns about a lock and the keys it installs; keys and tokens are kept as Base64.
 */
public class NfcPassiveLockData {
    private String lockMac;
    private String lockName;
    private String featureValue;
    private String uuid;
    private String authCode;
    private String modelNum;
    private String hardwareRevision;
    private String firmwareRevision;
    private String aesKeyStr;
    private String adminToken;
    private String userToken;
    private String nextUserToken;
    /**
     * transient keeps state out of Gson output, so the encoded lock data never carries it and it
     * exists only in memory.
     */
    private transient int state;

    public String encodeNfcData() {
        // Gson serialises every non-transient field and by default leaves out null ones, so adding
        // or renaming a field changes the encoded string that later operations read back.
        return DigitUtil.encodeLockData(new Gson().toJson(this));
    }

    public static byte[] decode(String base64) {
        // A field that was never set stays null and decodes to null rather than throwing, so
        // callers of the byte getters must handle null.
        return base64 == null ? null : Base64.decode(base64, Base64.NO_WRAP);
    }

    public byte[] getNextUserTokenBytes() {
        // Null until setNextUserToken has been given a value.
        return decode(nextUserToken);
    }

    public String getNextUserToken() {
        return nextUserToken;
    }

    public void setNextUserToken(String nextUserToken) {
        this.nextUserToken = nextUserToken;
    }

    public String getLockMac() {
        return lockMac;
    }

    public void setLockMac(String lockMac) {
        this.lockMac = lockMac;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getAesKeyStr() {
        return aesKeyStr;
    }

    public void setAesKeyStr(String aesKeyStr) {
        this.aesKeyStr = aesKeyStr;
    }

    public String getAdminToken() {
        return adminToken;
    }

    public void setAdminToken(String adminToken) {
        this.adminToken = adminToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setState(int state) {
        this.state = state;
    }
}
