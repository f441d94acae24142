/*
 * Checksums a frame prefix by copying its first len bytes and handing the copy to the helper.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

import java.util.Arrays;

import helper.LockSdkHelper;

public final class NfcCrc8 {

    private NfcCrc8() {
    }

    /** CRC-8/MAXIM over the first len bytes. */
    public static byte calc(byte[] data, int len) {
        return LockSdkHelper.getChecksum(Arrays.copyOf(data, len));
    }
}
