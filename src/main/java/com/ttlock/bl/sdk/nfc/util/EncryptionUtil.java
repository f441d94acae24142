package com.ttlock.bl.sdk.nfc.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockData;
import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockToken;
import com.ttlock.bl.sdk.util.DigitUtil;

/**
 * NFC lock data strings: Base64 of bytes, or Base64 of a JSON object.
 */
public final class EncryptionUtil {

    private EncryptionUtil() {
    }

    public static String encodeLockData(byte[] data) {
        return data == null ? null : DigitUtil.encodeAesKey(data);
    }

    public static String encodeNfcPassiveLockData(String lockMac, NfcPassiveLockToken token) {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        json.addProperty("lockMac", lockMac);
        json.add("token", gson.toJsonTree(token));
        return DigitUtil.encodeLockData(json.toString());
    }

    /** Reads the string that init returned; null when it is not lock data. */
    public static NfcPassiveLockData decodeNfcData(String nfcData) {
        JsonObject json = com.ttlock.bl.sdk.util.EncryptionUtil.parseLockData(nfcData);
        return json == null ? null : new Gson().fromJson(json, NfcPassiveLockData.class);
    }
}
