/*
 * Helpers for the meter client tests: one grants the Bluetooth permissions on the Robolectric
 * application, and one pumps the main looper until a callback has arrived.
 */
package com.ttlock.bl.sdk.meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public class MeterTestSupport {

    public static Application bluetoothApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants BLUETOOTH_CONNECT and BLUETOOTH_SCAN on the shadow application, so client calls
        // that check these permissions go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return app;
    }

    /**
     * Runs the main looper while the command server answers on its own thread.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after ten seconds and throws an AssertionError with "no callback".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callback");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping 5 ms between idles gives the server thread time to answer.
            Thread.sleep(5);
        }
    }
}
