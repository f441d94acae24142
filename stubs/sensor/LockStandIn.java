/*
 * Stand-in for a lock (a device) on Robolectric's Bluetooth shadows, reduced to what TTLockClient
 * asks of it: it keeps the addresses of the presence sensors added to it and answers add (1),
 * delete (2) and clear (3) frames with a result byte: 0 done, 1 already added, 2 refused.
 */
package stubs.sensor;

import com.ttlock.bl.sdk.humanpresencesensor.command.Command;
import com.ttlock.bl.sdk.util.DigitUtil;

import java.util.HashSet;
import java.util.Set;

public class LockStandIn extends GattStandIn {
    /**
     * The added sensors' addresses, as the lock holds them (reversed bytes, hex).
     */
    public final Set<String> sensors = new HashSet<>();

    public LockStandIn(String mac) {
        super(mac, "00001920-0000-1000-8000-00805f9b34fb");
    }

    @Override
    protected byte[] answer(Command frame) {
        byte command = frame.getCommand();
        byte[] key = frame.getDefaultAesKey();
        byte[] data = frame.getData(key);
        int result = 0;
        if (data == null || (command != 3 && data.length != 6)) {
            result = 2;
        } else if (command == 1) {
            result = sensors.add(DigitUtil.byteArrayToHexString(data)) ? 0 : 1;
        } else if (command == 2) {
            sensors.remove(DigitUtil.byteArrayToHexString(data));
        } else if (command == 3) {
            sensors.clear();
        } else {
            result = 2;
        }
        return frame(command, new byte[]{(byte) result, command}, key);
    }
}
