/*
 * Each byte is masked to 0..255 and written as two lowercase hex digits, so {0x0A, (byte) 0xFF}
 * gives "0aff".
 */
package com.torriria.app;

/** 字节数组转小写十六进制。 */
public final class Hex {
    private Hex() {}

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
