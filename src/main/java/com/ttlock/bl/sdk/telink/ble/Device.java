/*
 * A Telink device upgraded by the legacy OTA: the start command, 16-byte data packets and the end
 * command written to the OTA characteristic. State 2 reports progress, 1 success and 0 failure.
 */
package com.ttlock.bl.sdk.telink.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaProtocol;

import java.util.List;
import java.util.UUID;

/**
 * Queues the whole OTA as Peripheral writes in one call; the queue sends them one at a time and
 * drops the rest after any failed write.
 */
public class Device extends Peripheral {
    public static final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    public static final int STATE_FAILURE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_PROGRESS = 2;
    /**
     * Bytes of firmware per data packet, also passed in the start command.
     */
    private static final int PDU_LENGTH = 16;

    public UUID SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

    public interface DeviceStateCallback {
        void onConnected(Device device);

        void onServicesDiscovered(Device device, List services);

        void onDisconnected(Device device);

        void onOtaStateChanged(Device device, int state);
    }

    private DeviceStateCallback callback;
    private int index;
    private int total;
    private int otaProgress;

    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        super(device);
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    public int getOtaProgress() {
        return otaProgress;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public void startOta(byte[] firmware) {
        total = OtaProtocol.packetCount(firmware.length, PDU_LENGTH);
        // Counters are reset before anything is queued, so a repeated startOta reports progress
        // from zero again.
        index = 0;
        otaProgress = 0;
        // The start command goes first; write returns false only when the service or
        // characteristic is missing, and then nothing else is queued.
        if (!write(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, OtaProtocol.Legacy.startCommand(PDU_LENGTH), this::onWrite)) {
            setState(STATE_FAILURE);
            return;
        }
        // All packets are queued at once; Peripheral starts each after the previous write's
        // callback, so index advances in order.
        for (int i = 0; i < total; i++) {
            // sent is the 1-based count captured for this packet, e.g. the packet at i = 9 marks
            // 10 packets sent.
            final int sent = i + 1;
            write(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, OtaProtocol.dataPacket(i, firmware, PDU_LENGTH), success -> {
                if (onWrite(success)) {
                    index = sent;
                    // With total = 300, packets 1 and 2 give 0 and packet 3 gives 1; a state is
                    // posted only when the percent changes, so 300 packets yield 100 progress
                    // reports.
                    int progress = sent * 100 / total;
                    if (progress != otaProgress) {
                        otaProgress = progress;
                        setState(STATE_PROGRESS);
                    }
                }
            });
        }
        // The end command carries the last packet index, total - 1; its successful write is the
        // only path to STATE_SUCCESS.
        write(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, OtaProtocol.endCommand(total - 1), success -> {
            if (onWrite(success)) {
                setState(STATE_SUCCESS);
            }
        });
    }

    /**
     * Reports failure and passes the result through, so each write callback can stop on false.
     */
    private boolean onWrite(boolean success) {
        if (!success) {
            setState(STATE_FAILURE);
        }
        return success;
    }

    private void setState(int state) {
        if (callback != null) {
            callback.onOtaStateChanged(this, state);
        }
    }

    @Override
    protected void onConnected() {
        if (callback != null) {
            callback.onConnected(this);
        }
    }

    @Override
    protected void onServicesReady(List<BluetoothGattService> services) {
        if (callback != null) {
            callback.onServicesDiscovered(this, services);
        }
    }

    @Override
    protected void onDisconnected(int status) {
        if (callback != null) {
            callback.onDisconnected(this);
        }
    }
}
