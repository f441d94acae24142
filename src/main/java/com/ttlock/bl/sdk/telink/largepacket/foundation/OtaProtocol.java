/*
 * Telink OTA packets, little endian. Legacy starts with opcode 0xFF01 and sends 16 data bytes a
 * packet; Extend starts with 0xFF03 carrying the data length in 16-byte units, and the device
 * answers the end with a result notification 0xFF06 (result 0 is success). A data packet is
 * index(2) + data (padded with 0xFF) + CRC-16/MODBUS(2) of index and data; the end packet is
 * 0xFF02 + last index + its complement.
 */
package com.ttlock.bl.sdk.telink.largepacket.foundation;

import java.util.Arrays;

public enum OtaProtocol {
    Legacy, Extend;

    public static final int CMD_START = 0xFF01;
    public static final int CMD_END = 0xFF02;
    public static final int CMD_START_EXTEND = 0xFF03;
    public static final int CMD_FIRMWARE_VERSION = 0xFF04;
    public static final int CMD_RESULT = 0xFF06;

    public byte[] startCommand(int pduLength) {
        return this == Extend ? new byte[]{(byte) CMD_START_EXTEND, (byte) (CMD_START_EXTEND >> 8), (byte) (pduLength / 16), 0}
                : opcode(CMD_START);
    }

    public static byte[] opcode(int code) {
        return new byte[]{(byte) code, (byte) (code >> 8)};
    }

    public static boolean isOpcode(byte[] value, int code) {
        return value != null && value.length >= 2 && (value[0] & 0xFF) == (code & 0xFF) && (value[1] & 0xFF) == code >> 8;
    }

    public static int packetCount(int firmwareLength, int pduLength) {
        return (firmwareLength + pduLength - 1) / pduLength;
    }

    public static byte[] dataPacket(int index, byte[] firmware, int pduLength) {
        byte[] packet = new byte[pduLength + 4];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        int from = index * pduLength;
        System.arraycopy(firmware, from, packet, 2, Math.min(pduLength, firmware.length - from));
        int crc = crc16(packet, pduLength + 2);
        packet[pduLength + 2] = (byte) crc;
        packet[pduLength + 3] = (byte) (crc >> 8);
        return packet;
    }

    public static byte[] endCommand(int lastIndex) {
        int inverse = ~lastIndex;
        return new byte[]{(byte) CMD_END, (byte) (CMD_END >> 8), (byte) lastIndex, (byte) (lastIndex >> 8),
                (byte) inverse, (byte) (inverse >> 8)};
    }

    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
