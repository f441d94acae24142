/*
 * Runs one OTA over a GattConnection: reads the firmware file, writes the start command, the data
 * packets and the end command, and for the extended protocol waits for the device's result.
 */
package com.ttlock.bl.sdk.telink.largepacket.ble;

import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaProtocol;
import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaSetting;
import com.ttlock.bl.sdk.telink.largepacket.foundation.OtaStatusCode;
import com.ttlock.bl.sdk.util.IOUtil;

/**
 * Drives one OTA over a shared GattConnection. All writes are handed to connection.write in order
 * up front, and each write's completion callback advances progress. The running flag gates those
 * callbacks, so completions that arrive after finish or reset are ignored.
 */
public class OtaController {

    public interface GattOtaCallback {
        void onOtaStatusChanged(int code, String error, GattConnection connection, OtaController controller);

        void onOtaProgressUpdate(int progress, GattConnection connection, OtaController controller);

        void onLog(String content);
    }

    private final GattConnection connection;
    private GattOtaCallback callback;
    private OtaSetting setting;
    /**
     * Set true once startOta passes its checks; false after finish or reset, which silences later
     * write results and notifications.
     */
    private boolean running;
    /**
     * Counts data packets whose write succeeded; stopOta treats sent - 1 as the last packet index.
     */
    private int sent;

    public OtaController(GattConnection connection) {
        this.connection = connection;
    }

    public void setOtaCallback(GattOtaCallback callback) {
        this.callback = callback;
    }

    /**
     * Steps run in this order: read the firmware, enable notifications, report STARTED, then queue
     * the optional version, the start command, the data packets and the end command. A failure
     * before running is set reports a status and returns.
     */
    public void startOta(OtaSetting setting) {
        this.setting = setting;
        byte[] firmware = IOUtil.readFirmware(setting.firmwarePath);
        if (firmware == null) {
            status(OtaStatusCode.FAIL_FIRMWARE_INVALID, "firmware not readable");
            return;
        }
        if (!connection.enableNotification(setting.serviceUUID, setting.characteristicUUID)) {
            status(OtaStatusCode.FAIL_SERVICE_NOT_FOUND, "OTA service not found");
            return;
        }
        running = true;
        sent = 0;
        status(OtaStatusCode.STARTED, null);
        if (setting.sendOTAVersion && setting.firmwareVersion != null) {
            byte[] version = OtaProtocol.opcode(OtaProtocol.CMD_FIRMWARE_VERSION);
            // The command is the little-endian opcode followed by the version bytes; for example,
            // version {1, 2} gives 04 FF 01 02.
            byte[] command = new byte[2 + setting.firmwareVersion.length];
            System.arraycopy(version, 0, command, 0, 2);
            System.arraycopy(setting.firmwareVersion, 0, command, 2, setting.firmwareVersion.length);
            write(command, null);
        }
        // Rounds up, so 1000 bytes at 16 per packet gives 63 packets, and the last one is padded.
        final int total = OtaProtocol.packetCount(firmware.length, setting.pduLength);
        write(setting.protocol.startCommand(setting.pduLength), null);
        for (int i = 0; i < total; i++) {
            write(OtaProtocol.dataPacket(i, firmware, setting.pduLength), () -> {
                sent++;
                // Progress is reported only when the integer percentage changes; with 250 packets
                // it is reported at sent 3, 5 and 8 as the percentage reaches 1, 2 and 3.
                if (callback != null && sent * 100 / total != (sent - 1) * 100 / total) {
                    callback.onOtaProgressUpdate(sent * 100 / total, connection, this);
                }
            });
        }
        // The last index is total - 1. Legacy succeeds once this write succeeds, while Extend
        // waits for the device's result in pushNotification.
        write(OtaProtocol.endCommand(total - 1), () -> {
            if (setting.protocol != OtaProtocol.Extend) {
                finish(OtaStatusCode.SUCCESS, null);
            }
        });
    }

    /**
     * A failed write ends the OTA with FAIL_WRITE, and because running is then false only the
     * first failure is reported. The done callback runs only on success.
     */
    private void write(byte[] data, Runnable done) {
        connection.write(setting.serviceUUID, setting.characteristicUUID, data, success -> {
            if (!running) {
                return;
            }
            if (!success) {
                finish(OtaStatusCode.FAIL_WRITE, "write failed");
            } else if (done != null) {
                done.run();
            }
        });
    }

    /**
     * Takes the device's notifications; the extended result ends the OTA.
     */
    public void pushNotification(byte[] value) {
        // The value needs the result opcode and a third byte; 06 FF 00 gives SUCCESS, and 06 FF 05
        // gives FAIL_DEVICE_RESULT with "device result 5".
        if (running && OtaProtocol.isOpcode(value, OtaProtocol.CMD_RESULT) && value.length > 2) {
            finish(value[2] == 0 ? OtaStatusCode.SUCCESS : OtaStatusCode.FAIL_DEVICE_RESULT,
                    value[2] == 0 ? null : "device result " + value[2]);
        }
    }

    /**
     * Tells the device to leave OTA with an end command for the last packet sent.
     */
    public void stopOta() {
        // Resetting first stops progress and drops queued writes before the end command is sent,
        // and that write has no callback. With nothing sent, the index is -1.
        reset(false);
        // Setting is null only if startOta was never called, and then no end command is written.
        if (setting != null) {
            connection.write(setting.serviceUUID, setting.characteristicUUID, OtaProtocol.endCommand(sent - 1), null);
        }
    }

    /**
     * Stops the OTA in progress, dropping its pending writes; true also disconnects.
     */
    public void reset(boolean disconnect) {
        // Running is cleared before the writes are dropped, so late completions are ignored.
        // clearAll(false) keeps the connection's callback, so a disconnect started here is still
        // reported to it.
        running = false;
        connection.clearAll(false);
        if (disconnect) {
            connection.disconnect();
        }
    }

    /**
     * Reset reports no status; only finish and the early failures in startOta do.
     */
    private void finish(int code, String error) {
        running = false;
        status(code, error);
    }

    /**
     * The log line and the status change both go only to the callback; with none set, nothing is
     * reported.
     */
    private void status(int code, String error) {
        if (callback != null) {
            callback.onLog("status " + code + (error == null ? "" : " " + error));
            callback.onOtaStatusChanged(code, error, connection, this);
        }
    }
}
