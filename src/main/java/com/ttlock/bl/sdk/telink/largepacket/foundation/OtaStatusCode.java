/*
 * OTA status codes: 0 is success, codes below STARTED end the OTA with a failure.
 */
package com.ttlock.bl.sdk.telink.largepacket.foundation;

public class OtaStatusCode {
    public static final int SUCCESS = 0;
    public static final int FAIL_FIRMWARE_INVALID = 1;
    public static final int FAIL_SERVICE_NOT_FOUND = 2;
    public static final int FAIL_WRITE = 3;
    public static final int FAIL_STOPPED = 4;
    /** The device reported a failed result, so it has left OTA already. */
    public static final int FAIL_DEVICE_RESULT = 29;
    public static final int STARTED = 0x20;

    public static boolean isComplete(int code) {
        return code < STARTED;
    }
}
