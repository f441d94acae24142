/*
 * Robolectric tests that drive the shared sensor client against a SensorStandIn and, for add,
 * delete and clear, a LockStandIn. Every test follows the same steps: start one client operation
 * with a Recorder as its callback, then idle the main looper in run() so the posted result is
 * delivered, then assert on whatever value the Recorder kept. The client comes from getDefault()
 * and outlives each test, so setUp enables the shadowed adapter and prepares the service again
 * before every test, and it builds a fresh sensor each time.
 */
package com.ttlock.bl.sdk.humanpresencesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.ttlock.bl.sdk.entity.LockError;
import com.ttlock.bl.sdk.humanpresencesensor.callback.AddHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ClearHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.DeleteHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.EnterUpgradeModeCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.GetHumanPresenceSensorSensitivityCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.ScanHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.callback.SetHumanPresenceSensorCallback;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorAddResult;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorError;
import com.ttlock.bl.sdk.humanpresencesensor.model.HumanPresenceSensorScanModel;
import com.ttlock.bl.sdk.util.DigitUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import stubs.sensor.LockStandIn;
import stubs.sensor.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class HumanPresenceSensorClientTest {
    private static final String SENSOR = "11:22:33:44:55:66";
    private static final String LOCK = "AA:BB:CC:DD:EE:01";
    /**
     * The encoded lock data holds only lockMac; encoded data without it ("{}") is refused with
     * DATA_FORMAT_ERROR.
     */
    private static final String LOCK_DATA = DigitUtil.encodeLockData("{\"lockMac\":\"" + LOCK + "\"}");

    /**
     * One default client is shared by every test method, so no test may leave a scan or connection
     * running for the next one.
     */
    private final HumanPresenceSensorClient client = HumanPresenceSensorClient.getDefault();
    private SensorStandIn sensor;

    @Before
    public void setUp() {
        // Turns on the shadowed default adapter before the service is prepared, so each test
        // starts with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        client.prepareBTService(RuntimeEnvironment.getApplication());
        // The tests expect the new sensor to report model "HPS-1", firmware "2.3.4" and a starting
        // sensitivity of 3.
        sensor = new SensorStandIn(SENSOR, "HPS-1", "1.0", "2.3.4");
    }

    @Test
    public void scanFindsAnAdvertisingSensor() {
        sensor.advertise(true);
        HumanPresenceSensorScanModel model = (HumanPresenceSensorScanModel) run(client::startScan);
        // Stops the scan on the shared client so it does not carry an open scan into later tests.
        client.stopScan();
        assertEquals(SENSOR, model.getMac());
        assertTrue(model.isHasHumanPresence());
    }

    @Test
    public void addReturnsSensitivityAndFirmwareAlsoWhenTheLockHoldsTheSensor() {
        LockStandIn lock = new LockStandIn(LOCK);
        // The second pass adds a sensor the lock already holds; it must still succeed with the
        // same details, and the lock must end up with one entry, not two.
        for (int i = 0; i < 2; i++) {
            HumanPresenceSensorAddResult result = (HumanPresenceSensorAddResult) run(r -> client.add(SENSOR, LOCK_DATA, r));
            assertEquals(3, result.getSensitivityValue());
            assertEquals("HPS-1", result.getModelNum());
            assertEquals("2.3.4", result.getFirmwareRevision());
        }
        assertEquals(1, lock.sensors.size());
    }

    @Test
    public void lockDataWithoutTheLockIsRefused() {
        assertEquals(LockError.DATA_FORMAT_ERROR, run(r -> client.add(SENSOR, DigitUtil.encodeLockData("{}"), r)));
    }

    @Test
    public void deleteAndClearEmptyTheLock() {
        LockStandIn lock = new LockStandIn(LOCK);
        run(r -> client.add(SENSOR, LOCK_DATA, r));
        assertEquals("ok", run(r -> client.delete(SENSOR, LOCK_DATA, r)));
        assertTrue(lock.sensors.isEmpty());
        run(r -> client.add(SENSOR, LOCK_DATA, r));
        // Clear takes only the lock MAC, while delete takes the sensor MAC together with the lock
        // data.
        assertEquals("ok", run(r -> client.clear(LOCK, r)));
        assertTrue(lock.sensors.isEmpty());
    }

    @Test
    public void setThenGetSensitivityReturnsTheValueSet() {
        assertEquals("ok", run(r -> client.setSensitivity(SENSOR, 5, r)));
        assertEquals(5, run(r -> client.getSensitivity(SENSOR, r)));
    }

    @Test
    public void sensitivityOutOfRangeIsRefused() {
        // 5 is accepted by the set-then-get test, but 6 and -1 must be refused before anything is
        // sent.
        assertEquals(HumanPresenceSensorError.INVALID_PARAM, run(r -> client.setSensitivity(SENSOR, 6, r)));
        assertEquals(HumanPresenceSensorError.INVALID_PARAM, run(r -> client.setSensitivity(SENSOR, -1, r)));
        // Both refused calls leave the sensor at its starting sensitivity of 3.
        assertEquals(3, sensor.sensitivity);
    }

    @Test
    public void ledAndUpgradeModeReachTheSensor() {
        assertEquals("ok", run(r -> client.setLedLight(SENSOR, 1, r)));
        assertEquals(1, sensor.ledLight);
        assertEquals("upgrade", run(r -> client.enterUpgradeMode(SENSOR, r)));
        assertTrue(sensor.upgradeMode);
    }

    /**
     * Hands the Recorder to the operation, then idles the main looper once so that callbacks
     * posted there run. It returns the last value stored, or null if no callback fired during that
     * idle.
     */
    private static Object run(Consumer<Recorder> call) {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.value;
    }

    /**
     * One recorder implements every callback interface, so run() works for each operation. Each
     * callback overwrites value: plain successes become "ok" or "upgrade", and failures store the
     * error constant itself, so tests compare against the enum values.
     */
    private static class Recorder implements AddHumanPresenceSensorCallback, DeleteHumanPresenceSensorCallback,
            ClearHumanPresenceSensorCallback, SetHumanPresenceSensorCallback, GetHumanPresenceSensorSensitivityCallback,
            ScanHumanPresenceSensorCallback, EnterUpgradeModeCallback {
        Object value;

        @Override
        public void onAddSuccess(HumanPresenceSensorAddResult result) {
            value = result;
        }

        @Override
        public void onLockFail(LockError error) {
            value = error;
        }

        @Override
        public void onSensorFail(HumanPresenceSensorError error) {
            value = error;
        }

        @Override
        public void onSuccess() {
            // Stands for success in the delete, clear, set-sensitivity and LED calls, which the
            // tests check against "ok".
            value = "ok";
        }

        @Override
        public void onGetSensitivitySuccess(int sensitivity) {
            value = sensitivity;
        }

        @Override
        public void onScanSuccess(HumanPresenceSensorScanModel model) {
            value = model;
        }

        @Override
        public void onEnterUpgradeModeSuccess() {
            value = "upgrade";
        }
    }
}
