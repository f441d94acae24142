/*
 * Robolectric tests that run the water meter client against a local MeterCommandServer, which
 * answers on its own thread, and against MeterStandIn meters. Each operation reports to an
 * Outcome, and runUntil pumps the main looper until that Outcome holds a result. setUp starts a
 * fresh server for each test and points the shared client at it with matching credentials;
 * tearDown stops the server.
 */
package com.ttlock.bl.sdk.watermeter.api;

import static com.ttlock.bl.sdk.meter.MeterTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.meter.MeterTestSupport;
import com.ttlock.bl.sdk.watermeter.callback.AddCallback;
import com.ttlock.bl.sdk.watermeter.callback.ReadDataCallback;
import com.ttlock.bl.sdk.watermeter.callback.RechargeCallback;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterError;
import com.ttlock.bl.sdk.watermeter.model.WaterMeterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import stubs.meter.MeterCommandServer;
import stubs.meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class WaterMeterClientTest {
    private static final String SERVICE = "00001411-0000-1000-8000-00805f9b34fb";

    private final WaterMeterClient client = WaterMeterClient.getDefault();
    private MeterCommandServer server;

    /**
     * Keeps the last result; failures store the error constant itself, so tests compare with
     * assertSame.
     */
    static class Outcome implements AddCallback, RechargeCallback, ReadDataCallback {
        Object result;

        @Override
        public void onAddSuccess(WaterMeterInfo info) {
            result = info;
        }

        @Override
        public void onRechargeSuccess() {
            result = "recharged";
        }

        @Override
        public void onReadSuccess() {
            result = "read";
        }

        @Override
        public void onFail(WaterMeterError error) {
            result = error;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MeterCommandServer("client-2", "token-2");
        client.prepareBTService(MeterTestSupport.bluetoothApp());
        // The client id and token here match those the server was created with; the
        // refused-credentials test swaps in a different token.
        client.setServerInfo(server.url("/waterMeterCommand/executeCommand"), "client-2", "token-2");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindRechargeAndReadGoThroughServerAndMeter() throws Exception {
        String mac = "A4:C1:38:00:20:01";
        // The meter reports model "WM-2" and feature value "2A", which the bind result must carry.
        new MeterStandIn(mac, SERVICE, "WM-2", "2A");

        // The bind reads the meter's node id first, so the server explains a device-info field
        // while no device-info query runs.
        Outcome added = new Outcome();
        client.add("Flat 7", mac, 0, 0, added);
        runUntil(() -> added.result != null);
        WaterMeterInfo info = (WaterMeterInfo) added.result;
        // The meter id in the bind result must equal the id the server assigned to this MAC.
        assertEquals((int) server.meterId(mac), info.getWaterMeterId());
        assertEquals("2A", info.getFeatureValue());
        assertEquals("WM-2", info.getFirmwareInfo().getModelNum());

        Outcome recharged = new Outcome();
        client.recharge(mac, 30, 12.5, recharged);
        runUntil(() -> recharged.result != null);
        assertEquals("recharged", recharged.result);
        // The server records the recharge amount 12.5 with two decimals, as "12.50".
        assertEquals("12.50", server.lastValues(mac));

        Outcome read = new Outcome();
        client.readData(mac, read);
        runUntil(() -> read.result != null);
        assertEquals("read", read.result);
        // After the read, the server's last values start with the recharged amount and add a
        // second field.
        assertEquals("12.50,1", server.lastValues(mac));
    }

    @Test
    public void refusedCredentialsComeBackThroughOnFail() throws Exception {
        // Replaces only the token; setUp restores the valid one before the next test.
        client.setServerInfo(server.url("/waterMeterCommand/executeCommand"), "client-2", "expired");

        Outcome read = new Outcome();
        client.readData("A4:C1:38:00:20:02", read);
        runUntil(() -> read.result != null);
        assertSame(WaterMeterError.REQUEST_ERROR, read.result);
        // After the refusal, the shared REQUEST_ERROR constant reports subcode 10003 and the
        // message "invalid token".
        assertEquals(10003, WaterMeterError.REQUEST_ERROR.getSubCode());
        assertEquals("invalid token", WaterMeterError.REQUEST_ERROR.getErrorMsg());
    }

    @Test
    public void aRefusedOperationLeavesNoMeterAnswersForTheNext() throws Exception {
        String mac = "A4:C1:38:00:20:04";
        new MeterStandIn(mac, SERVICE, "WM-2", "2A");

        Outcome read = new Outcome();
        client.readData(mac, read);   // not bound yet: the meter refuses after answering the key
        runUntil(() -> read.result != null);
        assertSame(WaterMeterError.REQUEST_ERROR, read.result);

        Outcome added = new Outcome();
        client.add("Flat 8", mac, 0, 0, added);
        runUntil(() -> added.result != null);
        // A bind right after the refused read still succeeds with the right feature value, so no
        // answer from the refused read is left over to confuse it.
        assertEquals("2A", ((WaterMeterInfo) added.result).getFeatureValue());
    }

    @Test
    public void deviceWithoutMeterServiceEndsInOnFail() throws Exception {
        String mac = "A4:C1:38:00:20:03";
        // The intercepted GATT offers only a service with a random UUID and reports the connection
        // on the main looper. The client therefore connects but finds no meter service.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
        });

        Outcome read = new Outcome();
        client.readData(mac, read);
        runUntil(() -> read.result != null);
        assertSame(WaterMeterError.CONNECT_FAIL, read.result);
    }
}
