/*
 * Converts between bytes and hex text, reverses MAC addresses into bytes, reads the default
 * time-zone offset and Base64-encodes lock data and keys. The hex string helpers build on
 * byteToHex, and getReverseMacArray chains split, reverseArray and hexStringArrToByteArr.
 */
package com.ttlock.bl.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

public class DigitUtil {

    public static String byteToHex(byte b) {
        // Masking prevents sign extension, so (byte) 0xAB gives "ab" rather than a negative
        // number.
        return String.format("%02x", b & 0xff);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        // A null array gives an empty string, not null.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static String byteArrayToUpperHexString(byte[] bytes) {
        return byteArrayToHexString(bytes).toUpperCase();
    }

    public static byte[] hexString2ByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        // Spaces are removed first, and an odd length drops the last digit, so "ABC" gives the
        // single byte AB. A non-hex pair throws NumberFormatException.
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Returns a new array and leaves the input unchanged.
     */
    public static String[] reverseArray(String[] array) {
        String[] reversed = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            reversed[i] = array[array.length - 1 - i];
        }
        return reversed;
    }

    public static byte[] hexStringArrToByteArr(String[] hexArray) {
        byte[] bytes = new byte[hexArray.length];
        for (int i = 0; i < hexArray.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexArray[i], 16);
        }
        return bytes;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" gives the bytes FF EE DD CC BB AA.
     */
    public static byte[] getReverseMacArray(String mac) {
        return hexStringArrToByteArr(reverseArray(mac.split(":")));
    }

    public static boolean isZero(double value) {
        // Treats any value within 1e-6 of zero as zero.
        return Math.abs(value) < 1e-6;
    }

    /**
     * Raw offset of the default time zone from UTC, in milliseconds.
     */
    public static long getTimezoneOffset() {
        // The raw offset leaves out daylight saving time.
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * Big-endian feature bits as an upper-case hex string, with leading zeros dropped.
     */
    public static String convertToFeatureValue(byte[] bytes) {
        // Bytes 00 0A 3F give "000A3F" and then "A3F"; an all-zero or empty array gives "0".
        String hex = byteArrayToUpperHexString(bytes).replaceFirst("^0+", "");
        return hex.isEmpty() ? "0" : hex;
    }

    /**
     * Lock data strings travel as Base64 so they survive JSON and URLs unchanged.
     */
    public static String encodeLockData(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encodeAesKey(byte[] aesKey) {
        return Base64.encodeToString(aesKey, Base64.NO_WRAP);
    }
}
