/*
 * Builds outgoing sensor frames and parses incoming ones. For an outgoing frame, the byte
 * constructor sets the header and version, setData encrypts the payload and sets the length, and
 * buildCommand serialises it with checksum and CR LF. Incoming bytes go through the array
 * constructor, whose checksum result isValidData reports. The default payload key comes from the
 * device MAC, so setMac must be called before setData(byte[]) or getDefaultAesKey.
 */
package com.ttlock.bl.sdk.humanpresencesensor.command;

import helper.LockSdkHelper;

import com.ttlock.bl.sdk.util.AESUtil;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Arrays;

public class Command {

    /**
     * Turns on debug logging, including the plaintext payload logged by setData.
     */
    private static final boolean DBG = true;

    /**
     * Codes placed in the command byte of a frame.
     */
    public static final byte COMM_GET_TEMP_KEY = 1;
    public static final byte COMM_SET_SENSITIVITY = 2;
    public static final byte COMM_CONTROL_LED = 3;
    public static final byte COMM_QUERY_SENSITIVITY = 4;
    public static final byte COMM_ENTER_DFU = 5;

    // 16-byte AES key
    public static final byte[] DEFAULT_AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00};

    public byte[] header;
    public byte[] protocolVersion;
    public byte command;
    public byte length;
    public byte[] data;
    public byte checksum;

    private boolean mIsChecksumValid;
    private String mac;

    public Command(byte command) {
        header = new byte[]{0x7F, 0x5A};
        protocolVersion = new byte[]{0x0, 0x01};
        this.command = command;
        this.data = new byte[0];
        length = 0x00;
    }

    // frame: header(2) version(2) command(1) length(1) data(n) checksum(1) CR LF
    public byte[] buildCommand() {
        // The array is sized from length, not data.length, so the two must match, as setData keeps
        // them. Example: 16 encrypted bytes give a 25-byte frame, with the checksum over bytes
        // 0..21 stored at 22, CR at 23 and LF at 24.
        byte[] cmdBytes = new byte[6 + length + 3];
        cmdBytes[0] = header[0];
        cmdBytes[1] = header[1];
        cmdBytes[2] = protocolVersion[0];
        cmdBytes[3] = protocolVersion[1];
        cmdBytes[4] = command;
        cmdBytes[5] = length;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, cmdBytes, 6, data.length);
        }
        cmdBytes[6 + length] = LockSdkHelper.getChecksum(Arrays.copyOf(cmdBytes, 6 + length));
        cmdBytes[7 + length] = '\r';
        cmdBytes[8 + length] = '\n';
        return cmdBytes;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getData(byte[] pwd) {
        return AESUtil.aesDecrypt(data, pwd);
    }

    public byte[] getDefaultAesKey() {
        return AESUtil.aesEncrypt(DigitUtil.getReverseMacArray(mac), DEFAULT_AES_KEY);
    }

    public boolean isValidData() {
        return mIsChecksumValid;
    }

    public void setData(byte[] originData) {
        setData(originData, getDefaultAesKey());
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * The length byte is set to the ciphertext length, not the plaintext length, and buildCommand
     * sizes the frame from it.
     */
    public void setData(byte[] originData, byte[] pwd) {
        LogUtil.d("data=" + DigitUtil.byteArrayToHexString(originData), DBG);
        data = AESUtil.aesEncrypt(originData, pwd);
        length = (byte) data.length;
    }

    /**
     * Any exception, such as an array shorter than its length byte claims, is caught and printed.
     * The later fields stay unset and isValidData stays false.
     */
    public Command(byte[] value) {
        try {
            header = new byte[]{value[0], value[1]};
            protocolVersion = new byte[]{value[2], value[3]};
            command = value[4];
            length = value[5];
            data = new byte[length];
            System.arraycopy(value, 6, data, 0, length);
            checksum = value[6 + length];

            // The checksum is recomputed over every byte of value except the last, then compared
            // with the byte at 6 + length.
            mIsChecksumValid = LockSdkHelper.getChecksum(Arrays.copyOf(value, value.length - 1)) == checksum;
            LogUtil.d("mIsChecksumValid : " + mIsChecksumValid, DBG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
