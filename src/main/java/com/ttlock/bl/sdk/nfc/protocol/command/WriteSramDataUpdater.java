package com.ttlock.bl.sdk.nfc.protocol.command;

public interface WriteSramDataUpdater {
    /** The frame to write to the tag's SRAM next; null when nothing is left to send. */
    void setWriteSramData(byte[] data);
}
