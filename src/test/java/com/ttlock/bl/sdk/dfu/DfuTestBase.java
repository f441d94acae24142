/*
 * Shared fixture for the DFU tests. Each test gets Bluetooth permissions, a new UpgradeServer that
 * ResponseService.host points at, and a DfuCallback that turns every callback into a string in
 * events. runUntil advances the main looper's clock in 50 ms steps while background threads work.
 * awaitNordicTransfer checks the DfuService start intent against the package the server serves.
 */
package com.ttlock.bl.sdk.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ttlock.bl.sdk.net.ResponseService;
import com.ttlock.bl.sdk.service.DfuService;
import com.ttlock.bl.sdk.util.IOUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.dfu.UpgradeServer;

/** What the DFU tests share: the upgrade server, a recording DfuCallback and the main looper. */
public abstract class DfuTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    Application app;
    UpgradeServer server;
    /**
     * The list is synchronized because it is read on the test thread while callbacks may add to it
     * from other threads.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Tests match these entries as exact strings: "status n", "progress n", "success", "aborted"
     * and "error n".
     */
    final DfuCallback callback = new DfuCallback() {
        @Override
        public void onStatusChanged(int status) {
            events.add("status " + status);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            events.add("progress " + percent);
        }

        @Override
        public void onDfuSuccess(String deviceAddress) {
            events.add("success");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            events.add("aborted");
        }

        @Override
        public void onDfuError(int errorCode, String errorMessage) {
            events.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // each test has its own files dir, while FileProvider keeps the roots of its first use
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = new UpgradeServer();
        // host is static, so it is reassigned to each test's new server.
        ResponseService.host = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms of looper time give up to 20 s of simulated time, with 5 ms real
        // sleeps for background threads; on failure the message is the event list.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    /** Waits for the Nordic DFU service to be started on MAC with the package served for device. */
    void awaitNordicTransfer(String device) throws InterruptedException {
        // A one-slot array lets the lambda hand out the intent it peeked.
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).peekNextStartedService()) != null);
        // Peeking leaves the intent queued, so the queue is cleared here and later waits and null
        // checks start from an empty list.
        shadowOf(app).clearStartedServices();
        assertEquals(DfuService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(MAC, started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The bytes at the intent's file path must equal what the server serves for device.
        assertArrayEquals(UpgradeServer.packageFor(device),
                IOUtil.readFirmware(started[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH)));
    }
}
