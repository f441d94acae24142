package com.ttlock.bl.sdk.nfc.protocol.internal;

/**
 * The 2K chip's pass-through: the same SRAM exchange as the A1_256 chip.
 */
public class Passthrough6699_2K extends Passthrough6699A1_256 {

    public Passthrough6699_2K(NfcAChannel channel) {
        super(channel);
    }
}
