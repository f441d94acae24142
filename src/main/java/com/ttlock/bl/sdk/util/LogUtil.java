/*
 * Writes debug and warning messages to the Android log under one tag; each debug call can be
 * silenced.
 */
package com.ttlock.bl.sdk.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "BleSdk";

    public static void d(String msg) {
        d(msg, true);
    }

    public static void d(String msg, boolean show) {
        if (show) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
