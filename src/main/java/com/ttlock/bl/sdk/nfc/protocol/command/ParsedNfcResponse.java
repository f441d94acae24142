/*
 * Keeps a reply's message ID, command byte and decrypted payload; the message type and length
 * passed in are not stored.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

/** A reply frame that passed its checks, with the decrypted payload. */
public class ParsedNfcResponse {
    private final byte seq;
    private final byte command;
    private final byte[] payload;

    public ParsedNfcResponse(byte msgType, byte seq, byte command, int length, byte[] payload) {
        this.seq = seq;
        this.command = command;
        this.payload = payload;
    }

    /**
     * Byte 3 of the frame, the message ID in the request layout.
     */
    public byte getSeq() {
        return seq;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }
}
