/*
 * What an OTA sends and where: protocol, firmware file, data bytes per packet, the OTA service and
 * characteristic, and the firmware version sent first when sendOTAVersion is set.
 */
package com.ttlock.bl.sdk.telink.largepacket.foundation;

import java.util.UUID;

public class OtaSetting {
    public OtaProtocol protocol = OtaProtocol.Legacy;
    public String firmwarePath;
    public int pduLength = 16;
    public byte[] firmwareVersion;
    public boolean sendOTAVersion;
    public UUID serviceUUID;
    public UUID characteristicUUID;

    @Override
    public String toString() {
        return protocol + " " + firmwarePath + " pdu=" + pduLength + " service=" + serviceUUID;
    }
}
