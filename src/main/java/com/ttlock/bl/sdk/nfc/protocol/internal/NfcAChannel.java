package com.ttlock.bl.sdk.nfc.protocol.internal;

import android.nfc.tech.NfcA;

import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.io.IOException;
import java.util.HashMap;

public class NfcAChannel {
    private final NfcA nfcA;
    private CmdRecords currentCmd;

    public NfcAChannel(NfcA nfcA) {
        this.nfcA = nfcA;
    }

    public void close() throws IOException {
        nfcA.close();
    }

    public void connect() throws IOException {
        nfcA.connect();
    }

    public CmdRecords getCurrentCmd() {
        return currentCmd;
    }

    public void setTimeout(int timeout) {
        try {
            nfcA.setTimeout(timeout);
        } catch (Exception e) {
            LogUtil.d("NfcA timeout: " + e.getMessage());
        }
    }

    public void transciveCommand(HashMap<String, byte[]> commandHash, String commandLabel) {
        currentCmd = new CmdRecords(commandHash.get(commandLabel));
        try {
            byte[] back = nfcA.transceive(currentCmd.getRequest());
            currentCmd.setBack(back);
        } catch (Exception e) {
            currentCmd.setBack(null);
        }
    }

    public void transciveNBytes(String input) {
        transciveNBytes(DigitUtil.hexString2ByteArray(input));
    }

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
