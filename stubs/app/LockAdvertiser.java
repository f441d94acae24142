/*
 * Stand-in for the lock's BLE advertising, for tests: hands one advertisement (address, RSSI) to
 * every LE scan that Robolectric's shadow scanner holds open and whose filters match it.
 */
package stubs.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class LockAdvertiser {
    private LockAdvertiser() {}

    public static void advertise(String mac, int rssi) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        ScanResult r = new ScanResult(a.getRemoteDevice(mac), null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(a.getBluetoothLeScanner()).getActiveScans()) {
            boolean match = p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters()) match |= f.matches(r);
            if (match && p.scanCallback() != null) {
                p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
    }
}
