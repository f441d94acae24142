package com.ttlock.bl.sdk.nfc.protocol.internal;

import android.nfc.tech.NfcA;

import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;

public class NfcAThread extends NfcThreadBase {

    public static final int MODE_6699_2K = 2;
    public static final int MODE_6699_A1_256 = 4;

    protected final NfcA nfcA;
    private final int mode;

    private NfcSession session;
    private byte[] writeFrame;

    public NfcAThread(NfcA nfcAInput, int mode) {
        super(mode);
        this.nfcA = nfcAInput;
        this.mode = mode;
    }

    @Override
    public void run() {
        super.run();
        try {
            tagConnect();
        } catch (Exception e) {
            notifyDisconnected();
            isRunning = false;
            return;
        }
        NfcAChannel channel = new NfcAChannel(nfcA);
        switch (mode) {
            case MODE_6699_2K:
                Passthrough6699_2K passthrough2K = new Passthrough6699_2K(channel);
                passthrough2K.setDisconnectListener(disconnectListener);
                passthrough2K.commandInit();
                passthrough2K.setSession(session);
                if (writeFrame != null) {
                    passthrough2K.setWriteSramData(writeFrame);
                }
                passthrough2K.runProcedure();
                break;
            case MODE_6699_A1_256:
                Passthrough6699A1_256 passthroughA1 = new Passthrough6699A1_256(channel);
                passthroughA1.setDisconnectListener(disconnectListener);
                passthroughA1.commandInit();
                passthroughA1.setSession(session);
                if (writeFrame != null) {
                    passthroughA1.setWriteSramData(writeFrame);
                }
                passthroughA1.runProcedure();
                break;
            default:
                break;
        }
        stopRunning();
    }

    public void setSession(NfcSession session) {
        this.session = session;
    }

    public void setWriteFrame(byte[] writeFrame) {
        this.writeFrame = writeFrame;
    }

    @Override
    public void stopRunning() {
        try {
            tagDisconnect();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("NfcA: " + e.getMessage());
        }
        isRunning = false;
    }

    @Override
    public void tagConnect() throws IOException {
        nfcA.connect();
    }

    @Override
    public void tagDisconnect() throws IOException {
        nfcA.close();
    }

    @Override
    public void transciveCommand(HashMap<String, byte[]> commandHash, String commandLabel) {
        currentCmd = new CmdRecords(commandHash.get(commandLabel));
        try {
            byte[] back = nfcA.transceive(currentCmd.getRequest());
            currentCmd.setBack(back);
        } catch (Exception e) {
            currentCmd.setBack(null);
        }
    }

    @Override
    public void transciveNBytes(String input) {
        transciveNBytes(DigitUtil.hexString2ByteArray(input));
    }

    @Override
    public void transciveNBytes(byte[] input) {
        currentCmd = new CmdRecords(input);
        try {
            byte[] back = nfcA.transceive(currentCmd.getRequest());
            currentCmd.setBack(back);
            LogUtil.d("transciveNBytes:" + currentCmd.getSrequest() + " back:" + currentCmd.getSback());
        } catch (Exception e) {
            LogUtil.d("transcive command failed back 置空:" + currentCmd.getSrequest());
            currentCmd.setBack(null);
            e.printStackTrace();
            LogUtil.d("NfcA: " + e.getMessage());
        }
    }
}
