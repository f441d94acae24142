/*
 * Maps each supported device type to a new handler of its own class, returning null for a null or
 * unlisted type.
 */
package com.ttlock.bl.sdk.dfu;

import com.ttlock.bl.sdk.dfu.handler.ElectricMeterDfuHandler;
import com.ttlock.bl.sdk.dfu.handler.HumanPresenceSensorDfuHandler;
import com.ttlock.bl.sdk.dfu.handler.KeypadDfuHandler;
import com.ttlock.bl.sdk.dfu.handler.WaterMeterDfuHandler;

public class DeviceDfuFactory {
    public static DeviceDfuHandler createDfuHandler(DeviceType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case WATER_METER:
                return new WaterMeterDfuHandler();
            case ELECTRIC_METER:
                return new ElectricMeterDfuHandler();
            case KEYPAD:
                return new KeypadDfuHandler();
            case HUMAN_PRESENCE_SENSOR:
                return new HumanPresenceSensorDfuHandler();
            default:
                return null;
        }
    }

    /**
     * Builds and discards a handler only to test it for null, so a type counts as supported
     * exactly when createDfuHandler has a case for it.
     */
    public static boolean isDeviceTypeSupported(DeviceType type) {
        return createDfuHandler(type) != null;
    }
}
