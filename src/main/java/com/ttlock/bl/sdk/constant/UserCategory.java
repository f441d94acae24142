/*
 * Byte codes naming each kind of user credential, numbered 0x01 to 0x07 with no gaps or repeats.
 */
package com.ttlock.bl.sdk.constant;

public class UserCategory {
    /**
     * fingerprint category
     */
    public static final byte FINGERPRINT = 0x01;

    /**
     * card category
     */
    public static final byte CARD = 0x02;

    /**
     * remote
     */
    public static final byte REMOTE = 0x03;

    /**
     * face
     */
    public static final byte FACE = 0x04;

    /**
     * palm vein
     */
    public static final byte PALM_VEIN = 0x05;

    /**
     * passcode
     */
    public static final byte PASSCODE = 0x06;

    /**
     * QR Code
     */
    public static final byte QR_CODE = 0x07;
}
