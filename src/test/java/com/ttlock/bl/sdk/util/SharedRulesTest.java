/*
 * Plain JUnit checks, with no Robolectric runner, of shared helpers: AES round trip and refusal,
 * the checksum's known check value, MAC and hex conversions, and reading feature bits from a hex
 * value.
 */
package com.ttlock.bl.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import helper.LockSdkHelper;

public class SharedRulesTest {

    @Test
    public void aesRoundTripsAndRefusesAWrongKey() {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] data = {1, 2, 3};
        byte[] encrypted = AESUtil.aesEncrypt(data, key);
        // Three bytes of input pad out to one 16-byte block.
        assertEquals(16, encrypted.length);
        assertArrayEquals(data, AESUtil.aesDecrypt(encrypted, key));
        // A wrong key, or input that is not a whole block, gives null from aesDecrypt rather than
        // an exception.
        assertNull(AESUtil.aesDecrypt(encrypted, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII)));
        assertNull(AESUtil.aesDecrypt(data, key));
    }

    @Test
    public void checksumIsCrc8Maxim() {
        // 0xA1 is the published check value of CRC-8/MAXIM over the ASCII string "123456789".
        assertEquals((byte) 0xA1, LockSdkHelper.getChecksum("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void macAndHexConversions() {
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xEE, 0x0D, 0x0C, 0x0B, 0x0A},
                DigitUtil.getReverseMacArray("0A:0B:0C:0D:EE:FF"));
        assertEquals("0A1BFF", DigitUtil.byteArrayToUpperHexString(DigitUtil.hexString2ByteArray("0a1bff")));
        // The bytes 00 01 00 02 read as hex "00010002", and with the leading zeros dropped this
        // gives "10002".
        assertEquals("10002", DigitUtil.convertToFeatureValue(new byte[]{0, 1, 0, 2}));
    }

    @Test
    public void featureBitsAreReadFromTheHexValue() {
        // 0x10002 has bits 1 and 16 set and bit 2 clear; a null feature value supports nothing.
        assertTrue(FeatureValueUtil.isSupportFeatureValue("10002", 1));
        assertTrue(FeatureValueUtil.isSupportFeatureValue("10002", 16));
        assertFalse(FeatureValueUtil.isSupportFeatureValue("10002", 2));
        assertFalse(FeatureValueUtil.isSupportFeatureValue(null, 1));
    }
}
