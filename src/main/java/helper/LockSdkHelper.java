package helper;

/**
 * Frame checksums: CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0).
 */
public class LockSdkHelper {

    public static byte getChecksum(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return (byte) crc;
    }
}
