/*
 * Tests ElectricMeterClient against a MeterCommandServer and MeterStandIn meters that advertise
 * SERVICE. Each call gets an Outcome, and the test waits until a callback has stored a result,
 * then checks it along with the server's and the meter's state. Bind, recharge and read are
 * covered, along with a refusal for an unbound meter and gathering device info.
 */
package com.ttlock.bl.sdk.electricmeter.api;

import static com.ttlock.bl.sdk.meter.MeterTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ttlock.bl.sdk.electricmeter.callback.AddCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ChargeCallback;
import com.ttlock.bl.sdk.electricmeter.callback.GetDeviceInfoCallback;
import com.ttlock.bl.sdk.electricmeter.callback.ReadDataCallback;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterError;
import com.ttlock.bl.sdk.electricmeter.model.ElectricMeterInfo;
import com.ttlock.bl.sdk.meter.MeterTestSupport;
import com.ttlock.bl.sdk.meter.model.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.meter.MeterCommandServer;
import stubs.meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ElectricMeterClientTest {
    /**
     * The service UUID the electric meters advertise.
     */
    private static final String SERVICE = "00001410-0000-1000-8000-00805f9b34fb";

    /**
     * The client is a shared singleton, so setUp prepares Bluetooth again and points the client at
     * each test's new server.
     */
    private final ElectricMeterClient client = ElectricMeterClient.getDefault();
    private MeterCommandServer server;

    /**
     * Records what the one callback of an operation heard.
     */
    static class Outcome implements AddCallback, ChargeCallback, ReadDataCallback, GetDeviceInfoCallback {
        /**
         * Stays null until a callback runs; a success stores the info or a marker string, and
         * onFail stores the error constant itself.
         */
        Object result;

        @Override
        public void onAddSuccess(ElectricMeterInfo info) {
            result = info;
        }

        @Override
        public void onChargeSuccess() {
            result = "charged";
        }

        @Override
        public void onReadSuccess() {
            result = "read";
        }

        @Override
        public void onGetSuccess(DeviceInfo deviceInfo) {
            result = deviceInfo;
        }

        @Override
        public void onFail(ElectricMeterError error) {
            result = error;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MeterCommandServer("client-1", "token-1");
        client.prepareBTService(MeterTestSupport.bluetoothApp());
        // The id and token must equal the ones the server was built with.
        client.init(server.url("/electricMeterCommand/executeCommand"), "client-1", "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindRechargeAndReadGoThroughServerAndMeter() throws Exception {
        String mac = "A4:C1:38:00:10:01";
        MeterStandIn meter = new MeterStandIn(mac, SERVICE, "EM-1", "1F3");

        Outcome added = new Outcome();
        client.add("Room 101", mac, 1, 0.8, added);
        runUntil(() -> added.result != null);
        ElectricMeterInfo info = (ElectricMeterInfo) added.result;
        assertTrue(meter.isBound());
        // The id in the info is the one the server assigned to this MAC during the bind.
        assertEquals((int) server.meterId(mac), info.getElectricMeterId());
        assertEquals("1F3", info.getFeatureValue());
        assertEquals("EM-1", info.getFirmwareInfo().getModelNum());

        Outcome charged = new Outcome();
        client.recharge(mac, 20, 5.5, charged);
        runUntil(() -> charged.result != null);
        assertEquals("charged", charged.result);
        // A recharge of 5.5 reaches the server as "5.50", with two decimals.
        assertEquals("5.50", server.lastValues(mac));

        Outcome read = new Outcome();
        client.readData(mac, read);
        runUntil(() -> read.result != null);
        assertEquals("read", read.result);
        // A read afterwards leaves "5.50,1" as the server's last values for the meter.
        assertEquals("5.50,1", server.lastValues(mac));
    }

    @Test
    public void meterRefusalComesBackThroughOnFail() throws Exception {
        String mac = "A4:C1:38:00:10:02";
        MeterStandIn meter = new MeterStandIn(mac, SERVICE, "EM-1", "1F3");

        Outcome charged = new Outcome();
        // This meter was never bound, so the recharge is refused.
        client.recharge(mac, 10, 1, charged);
        runUntil(() -> charged.result != null);
        // assertSame holds because onFail receives the enum constant itself, whose sub code and
        // description then carry the meter's refusal.
        assertSame(ElectricMeterError.REQUEST_ERROR, charged.result);
        assertEquals(1, ElectricMeterError.REQUEST_ERROR.getSubCode());
        assertEquals("RECHARGE refused: not bound", ElectricMeterError.REQUEST_ERROR.getDescription());
        // The refused recharge leaves the meter unbound.
        assertFalse(meter.isBound());
    }

    @Test
    public void deviceInfoGathersOneFieldPerRound() throws Exception {
        String mac = "A4:C1:38:00:10:03";
        new MeterStandIn(mac, SERVICE, "EM-1", "1F3");

        Outcome got = new Outcome();
        client.getDeviceInfo(mac, got);
        runUntil(() -> got.result != null);
        DeviceInfo info = (DeviceInfo) got.result;
        // Each text field embeds the MAC without its colons, so A4:C1:38:00:10:03 becomes
        // A4C138001003; the RSSI comes back as -43.
        assertEquals("A4C138001003", info.getCatOneNodeId());
        assertEquals("operator-A4C138001003", info.getCatOneOperator());
        assertEquals("card_imsi-A4C138001003", info.getCatOneImsi());
        assertEquals(-43, info.getCatOneRssi());
        assertEquals("card_number-A4C138001003", info.getCatOneCardNumber());
    }
}
