/*
 * Lists the device kinds this package can upgrade.
 */
package com.ttlock.bl.sdk.dfu;

public enum DeviceType {
    WATER_METER,      // 水表
    ELECTRIC_METER,   // 电表
    KEYPAD,           // 键盘
    HUMAN_PRESENCE_SENSOR // 人体传感器
}
