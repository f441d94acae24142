package com.ttlock.bl.sdk.nfc.protocol.internal;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.ttlock.bl.sdk.nfc.NfcPassiveLockError;
import com.ttlock.bl.sdk.nfc.callback.NfcCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcCallbackDispatcher;
import com.ttlock.bl.sdk.nfc.protocol.command.NfcTransport;
import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;

public class NfcSramTransport implements NfcTransport {

    private final Tag tag;
    private final int mode;
    private NfcSession session;

    public NfcSramTransport(Tag tag, int mode) {
        this.tag = tag;
        this.mode = mode;
    }

    private void dispatchFail(NfcPassiveLockError error) {
        if (session != null && session.isCompleted()) {
            return;
        }
        NfcCallback callback = session != null ? session.getCallback() : null;
        if (callback != null) {
            NfcCallbackDispatcher.postFail(callback, error);
        }
    }

    @Override
    public void sendFrame(byte[] writeSram6699Data, NfcSession session) {
        this.session = session;
        if (writeSram6699Data == null || writeSram6699Data.length == 0) {
            dispatchFail(NfcPassiveLockError.UNKNOWN);
            return;
        }
        if (tag == null) {
            dispatchFail(NfcPassiveLockError.NFC_SYSTEM_UNAVAILABLE);
            return;
        }
        final NfcA nfcA = NfcA.get(tag);
        if (nfcA == null) {
            dispatchFail(NfcPassiveLockError.NFC_SYSTEM_UNAVAILABLE);
            return;
        }

        if (mode != NfcAThread.MODE_6699_2K && mode != NfcAThread.MODE_6699_A1_256) {
            dispatchFail(NfcPassiveLockError.UNKNOWN);
            return;
        }

        NfcAThread nfcAThread = new NfcAThread(nfcA, mode);
        nfcAThread.setDisconnectListener(() -> dispatchFail(NfcPassiveLockError.NFC_DISCONNECT));
        nfcAThread.setWriteFrame(writeSram6699Data);
        nfcAThread.setSession(session);
        nfcAThread.start();
    }
}
