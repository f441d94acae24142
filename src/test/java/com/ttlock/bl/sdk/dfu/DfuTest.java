/*
 * Exercises the keypad DFU handler and the Telink extended OTA helper against DeviceStandIn and
 * the UpgradeServer. In a keypad run the device records keypad operation 5 and DfuService is
 * started with the downloaded package. The test then plays the service's completion broadcasts
 * itself, after which operation 6 runs, the new feature value is reported to the server and
 * onDfuSuccess fires. Further tests cover abort, a package given as JSON, refused tokens or
 * package text, a nonzero keypad status and a failing Telink result.
 */
package com.ttlock.bl.sdk.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ttlock.bl.sdk.dfu.handler.KeypadDfuHandler;
import com.ttlock.bl.sdk.telink.largepacket.TelinkExtendOtaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import stubs.dfu.DeviceStandIn;
import stubs.dfu.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class DfuTest extends DfuTestBase {
    /**
     * The key under which UpgradeServer serves the keypad package; its 2 and 7 reappear in
     * keypad() as the slot value and the id.
     */
    private static final String KEYPAD = "wirelessKeypad-slotNumber=2,wirelessKeypadId=7";

    // the handler DeviceDfuFactory.createDfuHandler(DeviceType.KEYPAD) returns
    private static DeviceDfuHandler keypadHandler() {
        return new KeypadDfuHandler();
    }

    private static DeviceDfuModel keypad() {
        // The keypad sits at MAC with id 7, slot value 2 and feature value "1".
        return new DeviceDfuModel(DeviceType.KEYPAD, MAC, 7, 2, "1");
    }

    // the DFU service's last two stages: validating the firmware, then completed
    private void sendCompleted() {
        for (int stage : new int[]{DfuBaseService.PROGRESS_VALIDATING, DfuBaseService.PROGRESS_COMPLETED}) {
            // DfuService never runs under Robolectric, so its progress stages are sent through
            // LocalBroadcastManager by hand, tagged with MAC.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DATA, stage)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC));
        }
    }

    @Test
    public void keypadUpgradeFetchesInfoDownloadsAndStartsNordicTransferThenReportsFeatureValue() throws Exception {
        DeviceStandIn device = DeviceStandIn.attach(MAC);
        DeviceDfuHandler handler = keypadHandler();
        handler.startDfu(app, keypad(), "client", "token", callback);

        awaitNordicTransfer(KEYPAD);
        // Before the transfer starts, the device has seen exactly one keypad operation, code 5.
        assertEquals(Arrays.asList(5), device.keypadOperations);

        // the DFU service's completion broadcast: the new feature value is read and reported
        sendCompleted();
        runUntil(() -> events.contains("success"));
        assertEquals(Arrays.asList(5, 6), device.keypadOperations);
        // The feature value read after completion reaches the server under the keypad key.
        assertEquals("10006", server.reportedFeatureValues.get(KEYPAD));
        // A successful run reports exactly these events in this order, with no progress, aborted
        // or error events.
        assertEquals(Arrays.asList("status 1", "status 2", "success"), events);

        // the server now answers "no upgrade"
        events.clear();
        handler.startDfu(app, keypad(), "client", "token", callback);
        runUntil(() -> events.contains("error 10"));
        // The "no upgrade" answer ends the run before any further keypad operation.
        assertEquals(Arrays.asList(5, 6), device.keypadOperations);
    }

    @Test
    public void abortStopsTheNordicServiceAndSilencesTheRun() throws Exception {
        DeviceStandIn.attach(MAC);
        List<Intent> actions = new ArrayList<>();
        // Records every DfuBaseService.BROADCAST_ACTION intent, which is how a control action is
        // sent to the Nordic service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent);
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        DeviceDfuHandler handler = keypadHandler();
        handler.startDfu(app, keypad(), "client", "token", callback);
        awaitNordicTransfer(KEYPAD);

        handler.abortDfu();
        // Completion arrives after the abort and must not turn into a success.
        sendCompleted();
        // Seventy seconds of looper time let any delayed callback of the handler fire before the
        // checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(DfuBaseService.ACTION_ABORT, actions.get(0).getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
        // After abortDfu, no success, no aborted and no error event is reported.
        assertEquals(Arrays.asList("status 1", "status 2"), events);
    }

    @Test
    public void givenPackageSkipsTheServerAndFailuresEndInErrors() throws Exception {
        DeviceStandIn device = DeviceStandIn.attach(MAC);
        // This overload takes the package location as JSON in place of client and token, so the
        // package comes straight from /package/given.
        keypadHandler().startDfu(app, keypad(), "{\"url\":\"" + server.url() + "/package/given\"}", callback);
        awaitNordicTransfer("given");

        keypadHandler().startDfu(app, keypad(), "client", "expired", callback);
        // The first run's status lines are still in events, but the wait looks only for error 4.
        runUntil(() -> events.contains("error 4"));

        events.clear();
        // Text that is not a JSON package is refused with the same code 4.
        keypadHandler().startDfu(app, keypad(), "not a package", callback);
        runUntil(() -> events.contains("error 4"));

        // A nonzero keypad status from the device ends the run in error 3.
        device.keypadStatus = 1;
        keypadHandler().startDfu(app, keypad(), "client", "token", callback);
        runUntil(() -> events.contains("error 3"));
        // None of the failing runs started DfuService; awaitNordicTransfer emptied the list after
        // the first run.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void telinkExtendedOtaFailsOnTheDeviceResult() throws Exception {
        DeviceStandIn device = DeviceStandIn.attach(MAC);
        // An OTA result of 1 makes the device report a failed transfer.
        device.otaResult = 1;
        File file = new File(app.getFilesDir(), "fw.bin");
        // The helper reads the firmware from a file path, so the package is first written into the
        // app's files dir.
        Files.write(file.toPath(), UpgradeServer.packageFor("telink"));
        TelinkExtendOtaHelper helper = new TelinkExtendOtaHelper(app);
        helper.setCallback(new TelinkExtendOtaHelper.Callback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFailure(String message) {
                events.add("failure");
            }
        });
        helper.start(MAC, file.getPath());
        runUntil(() -> events.contains("failure"));
        shadowOf(Looper.getMainLooper()).idle();   // the device's disconnect after the result
        assertTrue(device.otaEnded);
        // Exactly one failure and no success, even after the disconnect.
        assertEquals(Arrays.asList("failure"), events);
    }
}
