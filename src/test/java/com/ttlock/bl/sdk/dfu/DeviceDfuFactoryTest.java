/*
 * Runs the handler that DeviceDfuFactory returns for each device type, against the UpgradeServer
 * from DfuTestBase and a MeterCommandServer that binds meters. A meter must first be bound through
 * its SDK client, while a sensor only has to be present at MAC. start() then launches the handler,
 * and each test waits for the Nordic DFU service or a Telink OTA session to receive the served
 * package, or for an error code.
 */
package com.ttlock.bl.sdk.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ttlock.bl.sdk.electricmeter.api.ElectricMeterClient;
import com.ttlock.bl.sdk.electricmeter.callback.AddCallback;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterError;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterInfo;
import com.ttlock.bl.sdk.net.ResponseService;
import com.ttlock.bl.sdk.watermeter.api.WaterMeterClient;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.dfu.DeviceStandIn;
import stubs.dfu.UpgradeServer;
import stubs.meter.MeterCommandServer;
import stubs.meter.MeterStandIn;
import stubs.sensor.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceDfuFactoryTest extends DfuTestBase {

    /**
     * Answers the bind commands from both meter clients; a new server is created for each test.
     */
    private MeterCommandServer meters;

    /** Hears a meter's bind end. */
    private class Bind implements AddCallback, com.ttlock.bl.sdk.watermeter.callback.AddCallback {
        public void onAddSuccess(ElectricMeterInfo info) {
            events.add("bound");
        }

        public void onAddSuccess(WaterMeterInfo info) {
            events.add("bound");
        }

        public void onFail(ElectricMeterError error) {
        }

        public void onFail(WaterMeterError error) {
        }
    }

    @Before
    public void startMeterServer() throws Exception {
        meters = new MeterCommandServer("client", "token");
        // Both clients are singletons that take the same client id and token, each with its own
        // command path on the one server.
        ElectricMeterClient.getDefault().init(meters.url("/electricMeterCommand/executeCommand"), "client", "token");
        WaterMeterClient.getDefault().setServerInfo(meters.url("/waterMeterCommand/executeCommand"), "client", "token");
    }

    @After
    public void stopMeterServer() {
        meters.stop();
    }

    /** Puts a sensor at MAC, or a meter that its client binds (an unbound one refuses upgrade mode). */
    private void attachDevice(DeviceType type) throws Exception {
        events.clear();
        boolean water = type == DeviceType.WATER_METER;
        if (type == DeviceType.HUMAN_PRESENCE_SENSOR) {
            new SensorStandIn(MAC, "HPS-1", "1.0", "1.0");
            return;
        }
        // The advertised service UUID differs in one digit: 00001411-… for a water meter and
        // 00001410-… for an electric one.
        new MeterStandIn(MAC, "0000141" + (water ? 1 : 0) + "-0000-1000-8000-00805f9b34fb", "M-1", "1");
        if (water) {
            WaterMeterClient.getDefault().prepareBTService(app);
            WaterMeterClient.getDefault().add("m", MAC, 1, 1, new Bind());
        } else {
            ElectricMeterClient.getDefault().prepareBTService(app);
            ElectricMeterClient.getDefault().add("m", MAC, 1, 1, new Bind());
        }
        // Either client's success lands in the shared events list, which was cleared at the top of
        // this method.
        runUntil(() -> events.contains("bound"));
    }

    private void start(DeviceType type, int id, String featureValue) {
        events.clear();
        // events is cleared first, so each wait that follows sees only this run's callbacks.
        DeviceDfuFactory.createDfuHandler(type)
                .startDfu(app, new DeviceDfuModel(type, MAC, id, 0, featureValue), "client", "token", callback);
    }

    @Test
    public void metersAndSensorReachTheNordicTransferWithTheDownloadedPackage() throws Exception {
        attachDevice(DeviceType.WATER_METER);
        start(DeviceType.WATER_METER, 4, "1");
        // The id passed to start picks the package, so id 4 for a water meter is served under
        // "waterMeter-waterMeterId=4".
        awaitNordicTransfer("waterMeter-waterMeterId=4");
        attachDevice(DeviceType.HUMAN_PRESENCE_SENSOR);
        start(DeviceType.HUMAN_PRESENCE_SENSOR, 5, "1");
        awaitNordicTransfer("humanPresenceSensor-sensorId=5");
        attachDevice(DeviceType.ELECTRIC_METER);
        start(DeviceType.ELECTRIC_METER, 3, "1");
        awaitNordicTransfer("electricMeter-electricMeterId=3");
    }

    @Test
    public void electricMeterFeaturesChooseTheTelinkTransfers() throws Exception {
        // feature 1 (value 2): legacy OTA in 16-byte packets; feature 2 (value 4): extended OTA in 240
        for (int feature : new int[]{1, 2}) {
            attachDevice(DeviceType.ELECTRIC_METER);
            // For example, feature 1 gives Integer.toHexString(2) = "2" and feature 2 gives "4".
            start(DeviceType.ELECTRIC_METER, feature, Integer.toHexString(1 << feature));
            runUntil(() -> events.contains("status 2"));
            // the OTA connection comes 1.5 s after upgrade mode: the Telink stand-in takes it
            DeviceStandIn device = DeviceStandIn.attach(MAC);
            runUntil(() -> device.otaEnded);
            // The PDU length the device saw shows which of the two transfers ran.
            assertEquals(feature == 1 ? 16 : 240, device.pduLength);
            byte[] expected = UpgradeServer.packageFor("electricMeter-electricMeterId=" + feature);
            // Only the first expected.length bytes of what the device received are compared with
            // the served package.
            assertArrayEquals(expected, Arrays.copyOf(device.firmware(), expected.length));
            runUntil(() -> events.contains(feature == 1 ? "progress 50" : "progress 33"));
        }
    }

    @Test
    public void noUpgradeFromTheServerEndsInOnDfuError() throws Exception {
        // Reporting an upgrade as done for id 6 of each kind, with the same client and token,
        // leaves the server no upgrade to offer, so each handler ends in onDfuError with code 10.
        ResponseService.waterMeterUpgradeSuccess("client", "token", 6);
        ResponseService.electricMeterUpgradeSuccess("client", "token", 6);
        ResponseService.humanPresenceSensorUpgradeSuccess("client", "token", 6);
        for (DeviceType type : new DeviceType[]{DeviceType.WATER_METER, DeviceType.ELECTRIC_METER, DeviceType.HUMAN_PRESENCE_SENSOR}) {
            start(type, 6, "1");
            runUntil(() -> events.contains("error 10"));
        }
    }
}
