/*
 * Groups public byte and int constants for electric meter features and chip type; the class holds
 * no state or logic.
 */
package com.ttlock.bl.sdk.electricmeter.model;

public class ElectricMeterFeature {
    public static final byte SUPPORT_TELINK_LONG_PACKAGE_UPGRADE = 0x02;

    public static final int TELINK_CHIP=1;

    public static final byte SUPPORT_CAT_ONE = 0x00;
}
