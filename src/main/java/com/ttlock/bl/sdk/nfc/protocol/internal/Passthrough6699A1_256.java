package com.ttlock.bl.sdk.nfc.protocol.internal;

import com.ttlock.bl.sdk.nfc.protocol.command.NfcFrameDecoder;
import com.ttlock.bl.sdk.nfc.protocol.command.NfcOperationType;
import com.ttlock.bl.sdk.nfc.protocol.command.WriteSramDataUpdater;
import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.HashMap;

public class Passthrough6699A1_256 implements WriteSramDataUpdater {

    private final HashMap<String, byte[]> commandHash = new HashMap<>();
    private final NfcAChannel channel;
    private volatile byte[] writeSramData;
    private NfcThreadBase.NfcDisconnectListener disconnectListener;
    private boolean isRunning;
    private NfcSession session;

    public Passthrough6699A1_256(NfcAChannel channel) {
        this.channel = channel;
    }

    private boolean hasEndMarker(byte[] back, int len) {
        int last = len - 1;
        while (last >= 0 && back[last] == 0x00) {
            last--;
        }
        if (last < 1) {
            return false;
        }
        return back[last] == 0x0A && back[last - 1] == 0x0D;
    }

    private void notifyDisconnected() {
        if (disconnectListener != null) {
            disconnectListener.onDisconnected();
        }
    }

    private void readConfig() {
        channel.transciveCommand(commandHash, "READ_CONFIG");
    }

    private void readSram() {
        LogUtil.d("6699A1_256 readSram start");
        int byteIndex = 0;
        byte[] rawSram = new byte[256];
        for (int i = 0; i < 16; i++) {
            channel.transciveNBytes(new byte[]{0x30, (byte) byteIndex});
            byte[] back = channel.getCurrentCmd().getBack();
            if (back == null || back.length < 16) {
                byteIndex += 4;
                continue;
            }
            System.arraycopy(back, 0, rawSram, i * 16, 16);

            if (hasEndMarker(back, 16)) {
                LogUtil.d("6699A1_256 end marker at block " + i + ", skip to last");
                channel.transciveNBytes(new byte[]{});
                break;
            }
            byteIndex += 4;
        }
        if (session == null || session.isCompleted() || session.getOperationType() == NfcOperationType.NONE) {
            LogUtil.d("6699A1_256 skip decode: no active NFC operation");
            return;
        }
        LogUtil.d("6699A1_256 rawSram=" + DigitUtil.byteArrayToUpperHexString(rawSram));
        NfcFrameDecoder.decodeAndDispatch(rawSram, session, this);
    }

    private void writeSram() {
        if (writeSramData == null) {
            LogUtil.d("6699A1_256 writeSram skip: writeSramData is null");
            return;
        }
        byte[] data = writeSramData;
        int totalLen = data.length;
        // 按 4 字节分块写入 SRAM，共 ((totalLen + 3) / 4) 个块
        int blockCount = (totalLen + 3) / 4;
        int writeAddr = 0;
        for (int block = 0; block < blockCount; block++) {
            int start = block * 4;
            int segLen = Math.min(4, totalLen - start);
            byte[] cmd = new byte[6];
            cmd[0] = (byte) 0xA2;
            cmd[1] = (byte) writeAddr;
            System.arraycopy(data, start, cmd, 2, segLen);
            channel.transciveNBytes(cmd);
            LogUtil.d("6699A1_256 write block addr=" + String.format("%02X", writeAddr) + ", data=" + DigitUtil.byteArrayToUpperHexString(cmd));
            writeAddr += 1;
        }
        // 写入地址未超出 0x3F 时发送结束标记
        if (writeAddr <= 0x3F) {
            channel.transciveNBytes(new byte[]{});
            LogUtil.d("6699A1_256 write end marker addr=3F");
        }
    }

    public void commandInit() {
        commandHash.put("SECTOR_SELE_CT1", new byte[]{});
        commandHash.put("SECTOR_SELE_CT2_0", new byte[]{});
        commandHash.put("SECTOR_SELE_CT2_3", new byte[]{});
        commandHash.put("READ_CONFIG", new byte[]{});
        commandHash.put("READ_SESSION", new byte[]{});
    }

    public NfcSession getSession() {
        return session;
    }

    public void runProcedure() {
        isRunning = true;
        LogUtil.d("6699A1_256 runProcedure start");
        channel.transciveCommand(commandHash, "SECTOR_SELE_CT1");
        channel.transciveCommand(commandHash, "SECTOR_SELE_CT2_3");

        readConfig();

        while (isRunning) {
            readConfig();
            byte[] back = channel.getCurrentCmd().getBack();
            if (back == null || back.length < 8) {
                notifyDisconnected();
                LogUtil.d("6699A1_256 tag lost in loop");
                break;
            }
            if (back[0] == 0x7C && back[6] == 0x29) {
                LogUtil.d("6699A1_256 session indicates READ_SRAM");
                readSram();
            } else if (back[0] == 0x7D && back[6] == 0x21) {
                LogUtil.d("6699A1_256 session indicates WRITE_SRAM");
                writeSram();

                while (isRunning) {
                    readConfig();
                    back = channel.getCurrentCmd().getBack();
                    if (back == null || back.length < 8) {
                        notifyDisconnected();
                        LogUtil.d("6699A1_256 tag lost during write ack wait");
                        isRunning = false;
                        break;
                    }
                    if (back[0] != 0x7D) {
                        break;
                    }
                }
            }
        }
        LogUtil.d("6699A1_256 runProcedure end");
    }

    public void setDisconnectListener(NfcThreadBase.NfcDisconnectListener listener) {
        this.disconnectListener = listener;
    }

    public void setSession(NfcSession session) {
        this.session = session;
    }

    @Override
    public void setWriteSramData(byte[] data) {
        this.writeSramData = data;
    }
}
