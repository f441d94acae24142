/*
 * Builds a version-info command frame with a MAC and payload, and checks that it ends in CR LF. It
 * then parses the frame back with the trailer cut off, and flips one bit to show the checksum
 * check fails.
 */
package com.ttlock.bl.sdk.standalonedoorsensor.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private static final String MAC = "01:02:03:04:05:06";

    @Test
    public void builtFrameParsesBackAndAWrongByteFailsTheChecksum() {
        byte[] payload = {1, 2, 3, 4};
        Command command = new Command(Command.COMM_GET_VERSION_INFO);
        // The built command and the parsed one both get the same MAC before the frame is built or
        // checked.
        command.setMac(MAC);
        command.setData(payload);
        byte[] built = command.buildCommand();
        assertEquals(0x0d, built[built.length - 2]);
        assertEquals(0x0a, built[built.length - 1]);

        // The receiver cuts the CR LF trailer off before parsing.
        byte[] frame = Arrays.copyOf(built, built.length - 2);
        Command parsed = new Command(frame);
        parsed.setMac(MAC);
        assertTrue(parsed.isValidData());
        assertEquals(Command.COMM_GET_VERSION_INFO, parsed.getCommand());
        assertArrayEquals(payload, parsed.getData());

        // Flipping the lowest bit of byte 7 must make the validity check fail.
        frame[7] ^= 1;
        assertFalse(new Command(frame).isValidData());
    }
}
