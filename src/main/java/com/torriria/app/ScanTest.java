/*
 * Runs a single BLE scan for the given number of seconds and writes progress and results line by
 * line through a Sink. Every result records the strongest RSSI per raw address, and results from
 * the configured lock address are also echoed as they arrive. A main-looper callback posted after
 * seconds*1000 ms stops the scan, says whether the lock was seen, and lists up to 15 devices in
 * first-seen order with their strongest reading.
 */
package com.torriria.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单次扫描测试：在指定时间内扫一遍附近 BLE，把看到的设备列出来，
 * 并精确标出是否看见了门锁。给用户一个"现在手机能不能看到锁"的肉眼确认。
 */
public final class ScanTest {

    private ScanTest() { }

    public interface Sink { void line(String text); }

    public static void run(Context ctx, int seconds, final Sink sink) {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = bm == null ? null : bm.getAdapter();
        // Each early return reports its reason to the sink and starts no scan.
        if (a == null || !a.isEnabled()) { sink.line("蓝牙未开启"); return; }
        final BluetoothLeScanner sc = a.getBluetoothLeScanner();
        if (sc == null) { sink.line("无法获取 BLE 扫描器"); return; }

        // When no lock address is set, target is empty, and all lock marking plus the
        // found/not-found verdict are skipped.
        final String target = Api.normMac(Prefs.advAddress(ctx));
        final Map<String, Integer> seen = new LinkedHashMap<>();   // 地址 -> 最近 RSSI
        // LinkedHashMap keeps the first-seen order; a later, stronger reading replaces the value
        // without moving the key.
        final Map<String, Integer> best = new LinkedHashMap<>();   // 地址 -> 最强 RSSI

        final Handler h = new Handler(Looper.getMainLooper());
        final ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult r) {
                if (r == null || r.getDevice() == null) return;
                String addr = r.getDevice().getAddress();
                int rssi = r.getRssi();
                seen.put(addr, rssi);
                Integer b = best.get(addr);
                // The comparison is strict. For example, readings of -80, -70 and -75 leave -70 as
                // the best value.
                if (b == null || rssi > b) best.put(addr, rssi);
                // Every packet from the lock prints a line, so the lock can appear many times
                // during one scan.
                if (!target.isEmpty() && Api.normMac(addr).equals(target)) {
                    sink.line("★ 发现门锁 " + addr + "  RSSI=" + rssi + " dBm");
                }
            }
            @Override public void onScanFailed(int errorCode) {
                sink.line("扫描失败，错误码 " + errorCode);
            }
        };

        try {
            ScanSettings.Builder sb = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            sb.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            sc.startScan(null, sb.build(), cb);
        } catch (Throwable t) {
            sink.line("启动扫描失败: " + t);
            // A failed start returns before the timer is posted, so no summary follows.
            return;
        }
        sink.line("开始扫描 " + seconds + " 秒…");

        // Multiplying by 1000L does the arithmetic in long, so a large seconds value cannot
        // overflow int.
        h.postDelayed(() -> {
            try { sc.stopScan(cb); } catch (Throwable ignored) { }
            sink.line("—— 扫描结束，共发现 " + best.size() + " 个设备 ——");
            if (!target.isEmpty()) {
                boolean found = false;
                // Both sides are passed through Api.normMac, so a difference between the raw
                // address and the stored form does not hide a match.
                for (String address : best.keySet()) if (Api.normMac(address).equals(target)) { found = true; break; }
                sink.line(found
                        ? "✅ 看到了门锁（" + Prefs.advAddress(ctx) + "）：蓝牙通道可用"
                        : "❌ 没有看到门锁。请走到门锁旁边再试；若仍看不到，说明锁开启了休眠模式或 MAC 需要修正。");
            }
            int i = 0;
            for (Map.Entry<String, Integer> e : best.entrySet()) {
                // Entries 0 to 14 are printed; the notice appears only when a 16th entry exists.
                if (i++ >= 15) { sink.line("…（仅显示前 15 个）"); break; }
                String mark = (!target.isEmpty() && Api.normMac(e.getKey()).equals(target)) ? "  ★门锁" : "";
                sink.line("  " + e.getKey() + "  最强 " + e.getValue() + " dBm" + mark);
            }
        }, seconds * 1000L);
    }
}
