/*
 * Runs as a foreground service that keeps opening and closing BLE scan windows on a main-looper
 * handler, looking for one configured advertiser address, and asks Unlocker to unlock once that
 * address's signal stays at or above a threshold for enough consecutive results. onStartCommand
 * routes the stop action to a full teardown and the manual action to a single unlock; any other
 * action, or a null intent, starts watching. Per-result state (consecutiveHits, depleted,
 * lastGoodRssiAt, lastUnlockAt) gates automatic unlocks by hit count, cooldown and a rearm delay.
 * The unlockInFlight flag keeps this instance from starting a second unlock before the first
 * reports back. Static volatile fields publish the latest observation and the watching state to
 * the rest of the process.
 */
package com.torriria.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 蓝牙前台服务：断续 BLE 扫描 + 信号强度判定 + 连续命中 + 冷却 + 防回弹
 * + 息屏/亮屏策略 + 自动启不上就拒绝 + 线程安全开锁 + 开锁失败不误武装。
 */
public class ProximityService extends Service {

    public static final String ACTION_START = "com.torriria.app.START";
    public static final String ACTION_STOP = "com.torriria.app.STOP";
    public static final String ACTION_NOW = "com.torriria.app.UNLOCK_NOW";

    private static final String CHANNEL = "torriria";
    private static final int NOTIF_ID = 1001;

    /** 最近一次扫描观察（进程内）。 */
    public static volatile int lastRssi;
    /**
     * Written for every scan result before the target filter, so this address may belong to any
     * nearby device, not only the lock.
     */
    public static volatile String lastRssiAddr = "";
    public static volatile long lastRssiAt = 0L;
    /**
     * Set true only after startWatching passes all its checks; cleared again in stopEverything.
     */
    public static volatile boolean active = false;

    /**
     * All burst, pause and resume steps are posted here, so one removeCallbacksAndMessages(null)
     * cancels the whole scan cycle at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    /**
     * Checked at the top of each posted step, so clearing it ends the burst loop even if a step is
     * already queued.
     */
    private volatile boolean running = false;
    private String targetMacNorm = "";
    /**
     * Counts back-to-back results from the lock at or above the threshold; any weaker reading from
     * the lock resets it to 0.
     */
    private int consecutiveHits = 0;
    private long lastUnlockAt = 0L;
    private long lastSeenAt = 0L;
    private long lastGoodRssiAt = 0L;
    /**
     * Set as soon as an unlock starts. It blocks further automatic unlocks until the lock has been
     * seen below threshold for longer than the rearm time, or until that unlock fails.
     */
    private boolean depleted = false;
    /**
     * True for a manual unlock that started while not watching, so finishManual stops the service
     * once the unlock reports back.
     */
    private volatile boolean stopAfterUnlock = false;
    private final AtomicBoolean unlockInFlight = new AtomicBoolean(false);
    private PowerManager.WakeLock wakeLock;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, ProximityService.class).setAction(ACTION_START);
        // startForegroundService obliges the service to call startForeground promptly, which is
        // why onStartCommand does that before any other check.
        ctx.startForegroundService(i);
    }

    public static void stop(Context ctx) {
        // The STOP branch returns before startForeground, so a plain startService is used here.
        ctx.startService(new Intent(ctx, ProximityService.class).setAction(ACTION_STOP));
    }

    /** 手动开一次；未在监听时开完自动停。 */
    public static void unlockNow(Context ctx) {
        ctx.startService(new Intent(ctx, ProximityService.class).setAction(ACTION_NOW));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before buildNotification posts to it from onStartCommand.
        createChannel();
        // 启动本地 Web 开锁服务。
        WebUnlockServer.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. It matches neither STOP nor NOW, so it falls
        // through to startWatching.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_STOP.equals(action)) {
            stopEverything();
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean manual = ACTION_NOW.equals(action);
        // 必须先 startForeground（startForegroundService 的硬要求），
        // 再做权限/适配器判定——否则会触发"没来得及调 startForeground"的崩溃。
        startForegroundCompat(buildNotification(
                manual ? "正在开锁…" : "正在监听门锁信号…"));

        if (manual) {
            // Only a manual request that arrives while not watching stops the service afterwards;
            // during watching, the service keeps running.
            if (!running) stopAfterUnlock = true;
            doUnlock("手动触发");
            return stopAfterUnlock ? START_NOT_STICKY : START_STICKY;   // 一次性开锁被系统杀掉后不以空 intent 重启成监听
        }

        // A repeated start while watching only refreshes the foreground notification text.
        if (running) return START_STICKY;  // 已在自动监听
        startWatching();
        return START_STICKY;
    }

    private void startWatching() {
        // An empty normalized address means no lock is configured, so watching is refused.
        targetMacNorm = Api.normMac(Prefs.advAddress(this));
        if (targetMacNorm.isEmpty()) {
            Logs.add("未设置门锁 MAC，无法监听");
            // refuse never sets running, so no scan, handler step or wake lock has been started at
            // this point.
            refuse();
            return;
        }
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Logs.add("蓝牙未开启，监听已停止");
            notifyUi("蓝牙未开启，请打开蓝牙");
            refuse();
            return;
        }
        // 自动启不了就拒绝：缺 BLUETOOTH_SCAN 不装样子扫，直接停。
        if (!hasScanPermission()) {
            Logs.add("缺少蓝牙扫描权限");
            refuse();
            return;
        }
        // The scanner is kept in a field because every burst, endBurst and doUnlock reuse this
        // same instance.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logs.add("无法获取 BLE 扫描器");
            refuse();
            return;
        }

        // 持续扫描需要保持 CPU 唤醒，否则息屏后扫描会被系统挂起。
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torriria:scan");
                // With reference counting off, the single release in stopEverything frees the
                // lock. The one-hour timeout lets it lapse on its own even if stopEverything never
                // runs.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60 * 60 * 1000L);  // 1h 上限
            }
        } catch (Throwable ignored) { }

        running = true;
        stopAfterUnlock = false;   // 开锁途中开始监听：开完不再停服务
        active = true;
        consecutiveHits = 0;
        depleted = false;
        lastSeenAt = System.currentTimeMillis();
        Prefs.setArmed(this, true);
        Logs.add("开始监听 " + targetMacNorm + "（阈值 " + Prefs.threshold(this) + " dBm）");
        Widgets.refresh(this);
        // A delay of 0 opens the first scan window right away.
        scheduleScanBurst(0);
    }

    private void refuse() {
        // Clears the armed flag and refreshes widgets so they don't show the service as armed
        // after a refused start.
        Prefs.setArmed(this, false);
        Widgets.refresh(this);
        stopSelf();
    }

    /** 开一段扫描窗口，结束后暂停一段，再开下一段——时间占比即省电比例。 */
    private void scheduleScanBurst(long delayMs) {
        handler.postDelayed(() -> {
            if (!running) return;
            // If the permission is revoked while watching, the whole service stops rather than
            // waiting for the next window.
            if (!hasScanPermission()) { stopEverything(); stopSelf(); return; }
            try {
                ScanSettings.Builder sb = new ScanSettings.Builder()
                        .setScanMode(Prefs.fastScan(this)
                                ? ScanSettings.SCAN_MODE_LOW_LATENCY
                                : ScanSettings.SCAN_MODE_BALANCED);
                // Every advertisement is reported, not just the first match, so the hit counter
                // sees each packet.
                sb.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                sb.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                // A null filter list reports all nearby devices; handleResult does the target
                // filtering.
                scanner.startScan(null, sb.build(), scanCallback);
            } catch (Throwable t) {
                // endBurst is still scheduled after a failed start, so the loop retries on the
                // next window.
                Logs.add("启动扫描失败: " + t);
            }
            handler.postDelayed(this::endBurst, Prefs.scanWindowMs(this));
        }, delayMs);
    }

    private void endBurst() {
        if (!running) return;
        try { scanner.stopScan(scanCallback); } catch (Throwable ignored) { }
        handler.postDelayed(() -> scheduleScanBurst(0), Prefs.scanPauseMs(this));
    }

    /**
     * startScan and stopScan identify the scan by this one callback instance, so it has to stay a
     * single shared field.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) { handleResult(result); }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            if (results == null) return;
            for (ScanResult r : results) handleResult(r);
        }
        @Override public void onScanFailed(int errorCode) {
            Logs.add("扫描失败，错误码 " + errorCode);
        }
    };

    /**
     * With a threshold of -70 and 3 required hits, lock readings of -65, -68, -72, -66, -64 and
     * -60 give counts of 1, 2, 0, 1, 2 and 3. The sixth reading then unlocks, provided the state
     * isn't depleted, the cooldown has passed and the mode allows it.
     */
    private void handleResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        String addr = result.getDevice().getAddress();
        int rssi = result.getRssi();
        long now = System.currentTimeMillis();
        // Published before the address check so that other code can see the last device heard,
        // whatever it was.
        lastRssiAt = now;
        lastRssi = rssi;
        lastRssiAddr = addr;
        if (!Api.normMac(addr).equals(targetMacNorm)) return;   // 只认指定门锁

        lastSeenAt = now;
        if (Prefs.diagnostics(this)) Logs.add("看到门锁 " + addr + " RSSI=" + rssi + " dBm");

        // The comparison is inclusive: a reading exactly equal to the threshold counts as good.
        boolean good = rssi >= Prefs.threshold(this);
        if (good) {
            lastGoodRssiAt = now;
            consecutiveHits++;
        } else {
            consecutiveHits = 0;   // 信号掉回去，清零，防闪
        }

        // 防回弹：已开过锁，且信号已远离超过重新武装时间，才再次允许
        if (depleted && !good && now - lastGoodRssiAt > Prefs.rearmMs(this)) {
            depleted = false;
            consecutiveHits = 0;
            Logs.add("已重新武装，等待下一次靠近");
            notifyUi("已重新武装");
        }

        if (!good || depleted) return;
        if (consecutiveHits < Prefs.hits(this)) return;
        // This check is separate from depleted. lastUnlockAt is stamped when an unlock starts, so
        // a failed attempt also starts the cooldown.
        if (now - lastUnlockAt < Prefs.cooldownMs(this)) return;

        int mode = Prefs.mode(this);
        if (mode == Prefs.MODE_OFF) return;   // 模式 0：不自动开锁
        // When the screen is off, the hit count is kept, so the first good reading after the
        // screen turns on can unlock at once.
        if (mode == Prefs.MODE_SCREEN_ON && !isInteractive()) {   // 模式 2：仅亮屏时开锁
            if (Prefs.diagnostics(this)) Logs.add("屏幕未亮，暂不开锁");
            return;
        }
        doUnlock("靠近自动开锁 RSSI=" + rssi);
    }

    private boolean isInteractive() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isInteractive();
        } catch (Throwable t) {
            return true; // 不确定就按亮屏处理
        }
    }

    /**
     * Automatic and manual requests both pass through this method. The flag is taken with
     * compareAndSet before anything else, so only one caller in this instance gets past it.
     */
    private void doUnlock(String reason) {
        // 线程安全：全程互斥；已有开锁在途时只收尾手动请求。
        if (!unlockInFlight.compareAndSet(false, true)) {
            // A rejected request still calls finishManual, so a one-shot manual start does not
            // leave the service running.
            finishManual();
            return;
        }
        if (Unlocker.isBusy()) {
            // The flag is released before returning; otherwise no later request could ever get
            // past the compareAndSet.
            unlockInFlight.set(false);
            finishManual();
            return;
        }

        // depleted is set before the asynchronous call, so results that arrive while the unlock
        // runs cannot trigger a second one.
        depleted = true;                 // 先用掉本次，防回弹期内反复连发
        lastUnlockAt = System.currentTimeMillis();
        consecutiveHits = 0;
        Logs.add("开锁中… (" + reason + ")");
        notifyUi("正在开锁…");

        // This also drops a pending endBurst, so the scan is stopped directly on the next line.
        handler.removeCallbacksAndMessages(null);   // 停掉当前扫描节奏，开完由 resumeScanSoon 重起一条
        try { scanner.stopScan(scanCallback); } catch (Throwable ignored) { }

        Unlocker.unlock(this, new Unlocker.Callback() {
            @Override public void onSuccess(int battery) {
                unlockInFlight.set(false);
                // A negative battery value means no level was reported, and the log suffix is left
                // out.
                String extra = battery >= 0 ? "（锁电量 " + battery + "%）" : "";
                Logs.add("✅ 开锁成功" + extra);
                Prefs.setUnlockResult(ProximityService.this, true, battery, "");
                Widgets.refresh(ProximityService.this);
                notifyUi("已开锁");
                resumeScanSoon();
                finishManual();
            }
            @Override public void onFailure(String error) {
                unlockInFlight.set(false);
                Logs.add("❌ 开锁失败: " + error);
                Prefs.setUnlockResult(ProximityService.this, false, -1, error);
                Widgets.refresh(ProximityService.this);
                notifyUi("开锁失败: " + error);
                // 开锁没成功，别把后续命中锁进"已用掉"——恢复可再试
                depleted = false;
                // Scanning resumes after a failure too, so hits can build up again toward a retry.
                resumeScanSoon();
                finishManual();
            }
        });
    }

    /**
     * Waits 1500 ms and checks running both now and when the post fires, so a stop in between
     * prevents a restart.
     */
    private void resumeScanSoon() {
        if (!running) return;
        handler.postDelayed(() -> { if (running) scheduleScanBurst(0); }, 1500);
    }

    private void finishManual() {
        // The flag is cleared before stopSelf so a later call does not stop the service again.
        if (!stopAfterUnlock) return;   // 自动监听不停
        stopAfterUnlock = false;
        stopSelf();
    }

    private boolean hasScanPermission() {
        // On API 31 (S) and above, BLUETOOTH_SCAN is checked; below it, the method returns true
        // without checking anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    // ---------- 通知与前台 ----------

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel with an id that already exists leaves its settings in place, so this
        // is harmless on every onCreate.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "靠近开锁", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification(String text) {
        // Android 12 and later require an explicit mutability flag on PendingIntent; tapping the
        // notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setContentTitle("靠近开锁")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .setContentIntent(pi);
        return b.build();
    }

    private void startForegroundCompat(Notification n) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and later the connected-device type is passed, matching BLE use.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) {
            // 极端兜底：退回无类型前台，绝不因前台化失败把进程带崩。
            try { startForeground(NOTIF_ID, n); } catch (Throwable ignored) { }
        }
    }

    private void notifyUi(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing NOTIF_ID replaces the text of the foreground notification instead of adding
            // a new one.
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
        } catch (Throwable ignored) { }
    }

    /**
     * A STOP runs this once directly and again through onDestroy after stopSelf; each step
     * tolerates running again.
     */
    private void stopEverything() {
        running = false;
        active = false;
        // Pending bursts are cancelled after running is cleared, so nothing queued can start a new
        // scan.
        handler.removeCallbacksAndMessages(null);
        try { if (scanner != null) scanner.stopScan(scanCallback); } catch (Throwable ignored) { }
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) { }
        wakeLock = null;
        Prefs.setArmed(this, false);
        Widgets.refresh(this);
        Logs.add("已停止监听");
    }

    @Override public void onDestroy() {
        // Stops the server started in onCreate, before the scan teardown.
        WebUnlockServer.stop();
        stopEverything();
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
