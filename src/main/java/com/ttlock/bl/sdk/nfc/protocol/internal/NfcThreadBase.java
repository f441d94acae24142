/*
 * Base for threads that connect to a tag, send commands or raw bytes, and disconnect; subclasses
 * supply each of those steps. run here only raises isRunning, and a listener set beforehand is
 * told of a lost connection through notifyDisconnected.
 */
package com.ttlock.bl.sdk.nfc.protocol.internal;

import java.io.IOException;
import java.util.HashMap;

/**
 * A thread that holds one tag connection and runs one exchange over it.
 */
public abstract class NfcThreadBase extends Thread {

    public interface NfcDisconnectListener {
        void onDisconnected();
    }

    /**
     * volatile so a value written on one thread is seen by reads on another.
     */
    protected volatile boolean isRunning;
    protected CmdRecords currentCmd;
    protected NfcDisconnectListener disconnectListener;

    protected NfcThreadBase(int mode) {
        // The thread name carries the mode, e.g. NfcThread-2; naming is the mode's only use here.
        super("NfcThread-" + mode);
    }

    @Override
    public void run() {
        isRunning = true;
    }

    public void setDisconnectListener(NfcDisconnectListener listener) {
        this.disconnectListener = listener;
    }

    protected void notifyDisconnected() {
        if (disconnectListener != null) {
            disconnectListener.onDisconnected();
        }
    }

    public abstract void stopRunning();

    public abstract void tagConnect() throws IOException;

    public abstract void tagDisconnect() throws IOException;

    public abstract void transciveCommand(HashMap<String, byte[]> commandHash, String commandLabel);

    public abstract void transciveNBytes(String input);

    public abstract void transciveNBytes(byte[] input);
}
