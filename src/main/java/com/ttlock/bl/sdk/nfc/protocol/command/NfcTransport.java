package com.ttlock.bl.sdk.nfc.protocol.command;

import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;

public interface NfcTransport {
    /** Writes the first frame of an operation; the session's callback gets the outcome. */
    void sendFrame(byte[] frame, NfcSession session);
}
