/*
 * Stand-in for the lock's BLE advertising, for tests: hands one advertisement (address, RSSI) to
 * every LE scan that Robolectric's shadow scanner holds open and whose filters match it, once per
 * scan callback (as the Bluetooth stack does), and tells how many scans got it.
 */
package stubs.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.HashSet;
import java.util.Set;

public final class LockAdvertiser {
    private LockAdvertiser() {}

    public static int advertise(String mac, int rssi) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        ScanResult r = new ScanResult(a.getRemoteDevice(mac), null, rssi, SystemClock.elapsedRealtimeNanos());
        Set<ScanCallback> told = new HashSet<>();
        for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(a.getBluetoothLeScanner()).getActiveScans()) {
            boolean match = p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters()) match |= f.matches(r);
            if (match && p.scanCallback() != null && told.add(p.scanCallback())) {
                p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
        return told.size();
    }
}
