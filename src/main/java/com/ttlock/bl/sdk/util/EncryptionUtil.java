package com.ttlock.bl.sdk.util;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class EncryptionUtil {

    /**
     * Reads a lock data string (Base64 of a JSON object); null when it is not one.
     */
    public static JsonObject parseLockData(String lockData) {
        try {
            String json = new String(Base64.decode(lockData, Base64.NO_WRAP), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
