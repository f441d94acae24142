/*
 * Builds and parses framed packets for the standalone door sensor, whose payloads are
 * AES-encrypted under a key derived from the device MAC. An outgoing packet is made with the
 * command-byte constructor and given a MAC through setMac. It is then filled through setData,
 * which encrypts the payload and sets the length, and serialized by buildCommand. An incoming
 * packet is split by the byte-array constructor, which records whether its checksum matched.
 * getData then decrypts the payload, and it also needs the MAC to be set first.
 */
package com.ttlock.bl.sdk.standalonedoorsensor.command;

import helper.LockSdkHelper;

import com.ttlock.bl.sdk.util.AESUtil;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Arrays;

public class Command {
    private static boolean DBG = true;
    private int lockType;
    private String mac;
    private boolean mIsChecksumValid;
    public static final byte COMM_GET_FEATURE = 0x01;
    public static final byte COMM_CONFIG_WIFI_AP = 0x02;
    public static final byte COMM_CONFIG_SERVER_INFO = 0x03;
    public static final byte COMM_GET_WIFI_MAC = 0x04;
    public static final byte COMM_GET_UUID = 0x05;
    public static final byte COMM_GET_AUTH_CODE = 0x06;
    public static final byte COMM_GET_VERSION_INFO = 0x07;

    public byte header[] = new byte[2];
    public byte protocolVersion[] = new byte[2];
    public byte command;
    public byte length;
    public byte data[];
    public byte checksum;
    public static byte[] defaultAeskey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Starts with a fixed header, a fixed protocol version and an empty payload, so buildCommand
     * works before setData and yields a 9-byte frame.
     */
    public Command(byte command) {
        this.header = new byte[]{0x7f, 0x5a};
        protocolVersion = new byte[]{0x00, 0x01};
        this.command = command;
        this.data = new byte[0];
        this.length = 0;
    }

    /**
     * Reads the header, version, command and one-byte length at offsets 0 to 5, then the payload,
     * then the checksum right after the payload. The checksum is compared against every byte but
     * the last. Any out-of-range read is caught and printed, which leaves the checksum flag false.
     */
    public Command(byte all[]) {
        try {
            this.header = new byte[]{all[0], all[1]};
            protocolVersion = new byte[]{all[2], all[3]};
            this.command = all[4];
            this.length = all[5];
            this.data = new byte[this.length];
            System.arraycopy(all, 6, data, 0, data.length);
            this.checksum = all[this.length + 6];
            byte[] checkArray = Arrays.copyOf(all, all.length - 1);
            if (LockSdkHelper.getChecksum(checkArray) == this.checksum) {
                this.mIsChecksumValid = true;
            } else {
                this.mIsChecksumValid = false;
            }
            LogUtil.d("mIsChecksumValid : " + this.mIsChecksumValid, DBG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] buildCommand() {
        // The frame is header(2), version(2), command, length, payload, checksum, then CR LF. For
        // a 16-byte payload that gives 25 bytes: the checksum covers the first 22 bytes and is
        // stored at index 22, with CR at 23 and LF at 24.
        byte[] allByte = new byte[length + 9];
        allByte[0] = this.header[0];
        allByte[1] = this.header[1];
        allByte[2] = this.protocolVersion[0];
        allByte[3] = this.protocolVersion[1];
        allByte[4] = this.command;
        allByte[5] = this.length;

        if (this.data != null && data.length > 0) {
            System.arraycopy(this.data, 0, allByte, 6, data.length);
        }
        byte[] checkArray = Arrays.copyOf(allByte, allByte.length - 3);
        allByte[length + 6] = LockSdkHelper.getChecksum(checkArray);
        //添加end
        allByte[length + 7] = 0x0d;
        allByte[length + 8] = 0x0a;

        return allByte;
    }

    /**
     * Splits the MAC on colons, reverses the part order, parses each part as hex and encrypts
     * those bytes with defaultAeskey. setMac must have been called first, or the split fails on a
     * null string.
     */
    public byte[] getAeskey() {
        String macs[] = mac.split(":");
        String reversed[] = DigitUtil.reverseArray(macs);
        byte[] macArray = DigitUtil.hexStringArrToByteArr(reversed);
        return AESUtil.aesEncrypt(macArray, defaultAeskey);
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getData() {
        return getData(getAeskey());
    }

    public byte[] getData(byte[] aesKeyArray) {
        return AESUtil.aesDecrypt(data, aesKeyArray);
    }

    public int getLockType() {
        return lockType;
    }

    public String getMac() {
        return this.mac;
    }

    public boolean isChecksumValid() {
        return this.mIsChecksumValid;
    }

    public boolean isValidData() {
        return this.mIsChecksumValid;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public void setData(byte[] data) {
        setData(data, getAeskey());
    }

    public void setData(byte[] data, byte[] aesKeyArray) {
        LogUtil.d("data=" + DigitUtil.byteArrayToHexString(data), DBG);
        LogUtil.d("aesKeyArray=" + DigitUtil.byteArrayToHexString(aesKeyArray), DBG);
        // length holds the size of the encrypted bytes, not the size of the input.
        this.data = AESUtil.aesEncrypt(data, aesKeyArray);
        this.length = (byte) this.data.length;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
