/*
 * Drives the app end to end under Robolectric against a LockCloud account that holds lock 7 at
 * LOCK, filling MainActivity's fields and pressing its buttons by their label text. Unlocks are
 * observed through Prefs and the cloud's per-lock unlock count. Started services are taken from
 * the shadow application and delivered to a ServiceController by hand. Background work is awaited
 * by draining the main looper in a polling loop. The tests cover hands-free proximity unlocking,
 * the local web endpoint, one-shot manual unlocks, the update check, NFC tag writing and deep
 * links.
 */
package com.torriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.app.LockAdvertiser;
import stubs.app.LockCloud;
import stubs.app.NdefTagStandIn;
import stubs.app.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The address the cloud lock is registered under, in colon form; every LockAdvertiser advert
     * for the lock uses it.
     */
    private static final String LOCK = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private LockCloud cloud;
    /**
     * Set only by tests that start ProximityService, which is why tearDown checks it for null
     * before destroying it.
     */
    private ServiceController<ProximityService> service;

    @Before public void setUp() throws Exception {
        // The client id, secret, user and password must match what loggedIn types in, or the login
        // never yields lock 7.
        cloud = new LockCloud("cid", "csecret", "alice", "pw");
        cloud.addLock(7, LOCK, "Front door");
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        cloud.close();
    }

    @Test public void launcherStartsMainActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // A fresh launch shows "未监听" (not listening), because no service has been started yet.
        assertTrue(a.status.getText().toString().startsWith("未监听"));
    }

    @Test public void nearLockAtThresholdUnlocksOnceWeakOrOtherAddressNever() throws Exception {
        // The widget is hosted before any unlock, so its final text can be read back from the
        // hosted view.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UnlockWidget.class, R.layout.widget_unlock);
        MainActivity a = loggedIn();
        // This is the lower-case, dash-separated form of LOCK, while the adverts use the colon
        // form, so the unlock below shows the saved address is matched across case and separator.
        a.address.setText("aa-bb-cc-dd-ee-01");
        a.mode.setSelection(Prefs.MODE_HANDS_FREE);
        a.threshold.setText("-60");
        a.hits.setText("2");
        click(a, "保存设置");
        startService(a);

        // Trace with threshold -60 and 2 hits: the two -75 adverts are weaker, the -40 adverts
        // come from another address, and -59 followed by -75 breaks the run, so after the second
        // -59 only one hit stands.
        adv(LOCK, -75);
        adv(LOCK, -75);
        adv("AA:BB:CC:DD:EE:02", -40);
        adv("AA:BB:CC:DD:EE:02", -40);
        adv(LOCK, -59);
        adv(LOCK, -75);
        adv(LOCK, -59);
        // Nothing has been recorded and no unlock is in flight, so a single strong reading after a
        // weak one is not enough.
        assertTrue(Prefs.lastUnlockAt(app) == 0 && !Unlocker.isBusy());
        // This second consecutive strong reading from LOCK reaches 2 hits and starts the unlock.
        adv(LOCK, -58);
        waitFor(() -> Prefs.lastUnlockAt(app) > 0);
        assertTrue(Prefs.lastUnlockOk(app));
        assertEquals(1, cloud.unlocks(7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));   // 开锁后扫描只剩一条节奏
        // Exactly one LE scan stays registered after twelve seconds of looper time.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        TextView shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_status);
        assertTrue(shown.getText().toString().startsWith("监听中\n"));
        assertTrue(shown.getText().toString().endsWith("开锁成功"));
        adv(LOCK, -58);   // 开过一次，未远离前不再开
        adv(LOCK, -58);
        shadowOf(Looper.getMainLooper()).idle();
        // The cloud still counts one unlock after the further strong adverts.
        assertEquals(1, cloud.unlocks(7));
    }

    @Test public void webEndpointUnlocksWithTheSecretOnly() throws Exception {
        MainActivity a = loggedIn();
        a.secret.setText("s3cret");
        click(a, "保存设置");
        startService(a);

        // A wrong key and a missing k parameter both get 403; only the saved secret gets 200.
        assertEquals(403, get("/unlock?k=wrong"));
        assertEquals(403, get("/unlock"));
        assertEquals(200, get("/unlock?k=s3cret"));
        // A good request only queues ProximityService with ACTION_NOW, and the shadow does not run
        // it, so the test hands the intent to the running controller as start id 2.
        Intent now = shadowOf(app).getNextStartedService();
        assertEquals(ProximityService.ACTION_NOW, now.getAction());
        // One request queues exactly one start.
        assertNull(shadowOf(app).getNextStartedService());
        service.withIntent(now).startCommand(0, 2);
        waitFor(() -> Prefs.lastUnlockAt(app) > 0);
        assertEquals(1, cloud.unlocks(7));
    }

    @Test public void manualUnlockWhileNotWatchingIsOneShot() throws Exception {
        loggedIn();
        // The service is created but never started with ACTION_START, so it is not watching when
        // ACTION_NOW arrives.
        service = Robolectric.buildService(ProximityService.class).create();
        ProximityService s = service.get();
        // 进程被杀后系统不以空 intent 把它重启成监听
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(new Intent(ProximityService.ACTION_NOW), 0, 1));
        waitFor(() -> Prefs.lastUnlockAt(app) > 0);
        // With no watch running, the service stops itself once the unlock is recorded.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void updateCheckOffersNewerVersionElseReportsUpToDate() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // UpdateHost serves a version code, a version name and a 200,000-byte package; code 1
        // named 1.0 gives the up-to-date log line, not an offer.
        try (UpdateHost same = new UpdateHost(1, "1.0", new byte[200_000])) {
            a.updateUrl.setText(same.url());
            click(a, "保存设置");
            click(a, "检查更新");
            waitFor(() -> a.log.getText().toString().contains("已是最新版本（1.0）"));
        }
        // Version code 2 gives the dialog that offers 1.1.
        try (UpdateHost newer = new UpdateHost(2, "1.1", new byte[200_000])) {
            a.updateUrl.setText(newer.url());
            click(a, "保存设置");
            click(a, "检查更新");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("新版本：1.1"));

        ShadowAlertDialog.reset();   // 检查结束时页面已关：不往它上面弹框
        // Zeroing the last-check time lets the wait on "upd_last" below tell this check's
        // completion apart from the earlier checks.
        Update.setLastCheckMs(app, 0);
        try (UpdateHost newer = new UpdateHost(2, "1.1", new byte[200_000])) {
            a.updateUrl.setText(newer.url());
            click(a, "保存设置");
            // This page is finished before its button is clicked, so the check ends with the page
            // already gone.
            MainActivity closing = Robolectric.buildActivity(MainActivity.class).setup().get();
            closing.finish();
            click(closing, "检查更新");
            waitFor(() -> app.getSharedPreferences("otd", 0).getLong("upd_last", 0) > 0);
            // This gives a late dialog post a moment to arrive, then runs whatever the check
            // queued on the main looper before the test asserts that no dialog appeared.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void nfcScreenWritesItsUriToATag() throws Exception {
        // NFC is switched on at three levels before MainActivity is built: the hardware flag, the
        // package-manager feature and the adapter state.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "写 NFC 开锁标签");
        // The button only starts NfcWriteActivity, so the test builds that activity from the
        // captured intent.
        Intent next = shadowOf(a).getNextStartedActivity();
        NfcWriteActivity w = Robolectric.buildActivity(NfcWriteActivity.class, next).setup().get();
        NdefTagStandIn tag = new NdefTagStandIn(137);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag.tag);
        waitFor(() -> tag.written != null);
        // The first record of the written NdefMessage must carry the same URI that TriggerGuard
        // derives for the app link.
        assertEquals(TriggerGuard.appLinkUri(w), tag.written.getRecords()[0].toUri().toString());
    }

    @Test public void deepLinkUnlocksOnlyWithCredentialsAndTheRightSecret() throws Exception {
        // The secret is saved before login, so the first link can fail only for lack of
        // credentials.
        Prefs.setTagSecret(app, "s3cret");
        link("torriria://unlock?k=s3cret");
        assertNull(shadowOf(app).getNextStartedService());   // 未登录选锁：没有凭证
        loggedIn();
        link("torriria://unlock?k=bad");
        link("torriria://unlock");
        assertNull(shadowOf(app).getNextStartedService());
        // The secret is also accepted as a path segment in place of the k query parameter.
        link("torriria://unlock/s3cret");
        assertEquals(ProximityService.ACTION_NOW, shadowOf(app).getNextStartedService().getAction());
    }

    private static void adv(String mac, int rssi) {
        assertEquals(1, LockAdvertiser.advertise(mac, rssi));   // 扫描开着，收到一次
    }

    /**
     * Each deep link opens a new MainActivity with a VIEW intent, and setup runs its create, start
     * and resume.
     */
    private void link(String uri) {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    /**
     * Logs in through the UI against the cloud's URL, then waits, within waitFor's limit, until
     * the fetched keys leave lock 7 selected in Prefs.
     */
    private MainActivity loggedIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.base.setText(cloud.url());
        a.clientId.setText("cid");
        a.clientSecret.setText("csecret");
        a.user.setText("alice");
        a.password.setText("pw");
        click(a, "登录并获取钥匙");
        waitFor(() -> Prefs.lockId(app) == 7);
        return a;
    }

    /**
     * The scan and connect permissions are granted and the adapter is switched on before the start
     * button is pressed. The ACTION_START intent that the button queues is then created and
     * started as start id 1 on a controller kept in the service field.
     */
    private void startService(MainActivity a) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(a, "开始监听");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ProximityService.ACTION_START, start.getAction());
        service = Robolectric.buildService(ProximityService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProximityService.active);
    }

    /**
     * Returns the status of a GET to WebUnlockServer on the loopback port. The body is drained
     * from the input stream below 400 and from the error stream otherwise, because
     * HttpURLConnection's getInputStream throws on error statuses.
     */
    private static int get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebUnlockServer.PORT + path).openConnection();
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { in.readAllBytes(); }
        return code;
    }

    /**
     * Walks the view tree depth first and clicks every Button whose text equals text, not just the
     * first one; a label that matches nothing clicks nothing and raises no error.
     */
    private static void click(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
        }
    }

    private static void click(MainActivity a, String text) {
        click(a.getWindow().getDecorView(), text);
        // Idling after the click runs the handlers and posts that the click queued on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, each time draining the main looper and sleeping 10 ms, which gives
     * background threads about five seconds of real time; the final assert fails if done never
     * turned true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
