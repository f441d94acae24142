/*
 * Builds the whole settings screen in code as one vertical column inside a scroll view. Each field
 * is seeded from stored Prefs values and written back only when save runs, except the mode
 * spinner, which stores on every pick. Login runs on a background thread and then posts back to
 * the main handler to show the result and rebuild the key spinner from the cached list. While the
 * activity is resumed, a one-second tick re-renders the service status and the log. Deep links
 * arriving through onCreate or onNewIntent pass through TriggerGuard before ProximityService is
 * asked to unlock.
 */
package com.torriria.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 启动页：账号与门锁、触发设置、服务启停、扫描测试、NFC 写卡、检查更新、日志。 */
public class MainActivity extends Activity {

    /**
     * Bound to the main looper, so both the status tick and the login result touch views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    EditText base, clientId, clientSecret, user, password, address, threshold, hits, cooldown, secret, updateUrl;
    CheckBox fastScan, diagnostics, requireUnlock;
    Spinner keys, mode;
    TextView status, log;
    private LinearLayout col;
    /**
     * Mirrors the spinner rows index for index; pickKey relies on this to map a position back to
     * its key object.
     */
    private JSONArray keyList = new JSONArray();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            // Reschedules itself every 1000 ms until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UpdateChecker.purgeDeadOverride(this);
        ScrollView root = new ScrollView(this);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(24, 24, 24, 24);
        root.addView(col);

        base = field("接口地址", Prefs.base(this), false);
        clientId = field("clientId", Prefs.clientId(this), false);
        clientSecret = field("clientSecret", Prefs.clientSecret(this), false);
        user = field("账号", Prefs.username(this), false);
        password = field("密码", "", false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("登录并获取钥匙", v -> login());
        keys = new Spinner(this);
        col.addView(keys);
        showKeys();

        address = field("门锁 MAC（广播地址）", Prefs.advAddress(this), false);
        mode = new Spinner(this);
        mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"不自动开锁", "靠近即开（息屏也开）", "仅亮屏时开"}));
        // Positions 0..2 match the three labels above, and a pick is stored at once without
        // pressing save.
        mode.setSelection(Prefs.mode(this));
        mode.setOnItemSelectedListener(new SimpleItemSelect(p -> Prefs.setMode(this, p)));
        col.addView(mode);
        threshold = field("信号阈值 dBm", String.valueOf(Prefs.threshold(this)), true);
        hits = field("连续命中次数", String.valueOf(Prefs.hits(this)), true);
        // The field shows seconds while the stored value is in milliseconds.
        cooldown = field("冷却秒数", String.valueOf(Prefs.cooldownMs(this) / 1000), true);
        fastScan = check("快速扫描（更耗电）", Prefs.fastScan(this));
        diagnostics = check("诊断日志", Prefs.diagnostics(this));
        secret = field("外部触发密钥（NFC 标签 / 网页开锁）", Prefs.tagSecret(this), false);
        requireUnlock = check("外部触发需要手机已解锁", Prefs.requireUnlock(this));
        updateUrl = field("更新清单地址", UpdateChecker.customManifestUrl(this), false);
        button("保存设置", v -> save());

        button("开始监听", v -> {
            // Only BLUETOOTH_SCAN is checked. Without it, four permissions are requested with code
            // 1, and onRequestPermissionsResult starts the service instead.
            if (canScan()) ProximityService.start(this);
            else requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        });
        button("停止监听", v -> ProximityService.stop(this));
        button("扫描测试（10 秒）", v -> ScanTest.run(this, 10, this::show));
        button("写 NFC 开锁标签", v -> startActivity(NfcWriteActivity.intent(this)));
        button("检查更新", v -> UpdateChecker.checkAndOffer(this, this::show));
        status = new TextView(this);
        col.addView(status);
        log = new TextView(this);
        log.setTextIsSelectable(true);
        col.addView(log);
        setContentView(root);
        handleLink(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLink(intent);
    }

    /** NFC 标签或网页里的开锁深链。 */
    private void handleLink(Intent intent) {
        // The plain launch intent carries no data URI, so only links reach TriggerGuard.
        if (intent == null || intent.getData() == null) return;
        TriggerGuard.Verdict v = TriggerGuard.check(this, intent, TriggerGuard.Source.EXTERNAL);
        Logs.add("外部开锁请求：" + v);
        // Only ALLOW unlocks; every other verdict is just logged.
        if (v == TriggerGuard.Verdict.ALLOW) ProximityService.unlockNow(this);
    }

    private boolean canScan() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Code 1 matches the start button's request. The service starts if scanning is now
        // granted, whatever the other permissions returned.
        if (code == 1 && canScan()) ProximityService.start(this);
    }

    @Override protected void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void login() {
        // Saving first makes login use the base address and client credentials just typed.
        save();
        String u = user.getText().toString().trim(), p = password.getText().toString();
        show("登录中…");
        new Thread(() -> {
            String msg;
            try {
                Api.login(this, u, p);
                // The key fetch runs right after the token is stored, so if the fetch fails, the
                // message still reads as a login failure.
                msg = "登录成功，共 " + Api.keys(this).length() + " 把钥匙";
            } catch (Exception e) {
                msg = "登录失败：" + e.getMessage();
            }
            String m = msg;
            // The views change only on the main thread, through the handler.
            handler.post(() -> { show(m); showKeys(); });
        }).start();
    }

    private void showKeys() {
        List<String> names = new ArrayList<>();
        try {
            // If the cached JSON cannot be parsed, the list and the spinner are left empty.
            keyList = new JSONArray(Prefs.keyListJson(this));
            for (int i = 0; i < keyList.length(); i++) {
                JSONObject k = keyList.getJSONObject(i);
                // A row reads as lockAlias, or lockName when lockAlias is absent, followed by two
                // spaces and lockMac.
                names.add(k.optString("lockAlias", k.optString("lockName")) + "  " + k.optString("lockMac"));
            }
        } catch (Exception e) {
            keyList = new JSONArray();
        }
        keys.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // The saved index is restored only when in range; index 3 with two keys is ignored.
        if (Prefs.savedLockIndex(this) >= 0 && Prefs.savedLockIndex(this) < names.size()) {
            keys.setSelection(Prefs.savedLockIndex(this));
        }
        keys.setOnItemSelectedListener(new SimpleItemSelect(this::pickKey));
    }

    private void pickKey(int i) {
        JSONObject k = keyList.optJSONObject(i);
        if (k == null) return;
        // Compared before the new index is stored, so re-picking the same key keeps the entered
        // MAC.
        boolean changed = i != Prefs.savedLockIndex(this);
        Prefs.setSavedLockIndex(this, i);
        Prefs.setLock(this, k.optString("lockData"), k.optString("lockMac"),
                k.optString("lockAlias", k.optString("lockName")), k.optInt("lockId"));
        if (changed) {
            // A different lock clears the stored broadcast address, so the previous lock's MAC is
            // not carried over to it.
            Prefs.setAdvAddress(this, "");
            address.setText(Prefs.advAddress(this));
        }
    }

    private void save() {
        Prefs.setBase(this, base.getText().toString().trim());
        Prefs.setCreds(this, clientId.getText().toString().trim(), clientSecret.getText().toString().trim());
        Prefs.setAdvAddress(this, Api.normMac(address.getText().toString()));
        // Unparsable input keeps the current stored value; an empty field leaves the threshold
        // unchanged.
        Prefs.setThreshold(this, number(threshold, Prefs.threshold(this)));
        // Clamped to at least 1, so "0" or "-5" is stored as 1.
        Prefs.setHits(this, Math.max(1, number(hits, Prefs.hits(this))));
        // Seconds are multiplied as a long, so "30" becomes 30000 ms.
        Prefs.setCooldownMs(this, number(cooldown, (int) (Prefs.cooldownMs(this) / 1000)) * 1000L);
        Prefs.setFastScan(this, fastScan.isChecked());
        Prefs.setDiagnostics(this, diagnostics.isChecked());
        Prefs.setTagSecret(this, secret.getText().toString().trim());
        Prefs.setRequireUnlock(this, requireUnlock.isChecked());
        UpdateChecker.setManifestUrl(this, updateUrl.getText().toString());
        show("设置已保存");
    }

    private static int number(EditText e, int fallback) {
        // Text that overflows an int, such as "99999999999", also throws NumberFormatException and
        // returns the fallback.
        try { return Integer.parseInt(e.getText().toString().trim()); }
        catch (NumberFormatException ex) { return fallback; }
    }

    private void show(String line) {
        Logs.add(line);
        // Re-rendering right away shows the new line without waiting for the next tick.
        render();
    }

    private void render() {
        // lastRssiAt above 0 means a signal has been seen, and lastUnlockAt above 0 adds a line
        // with the last result; the failure detail appears only on failure.
        status.setText((ProximityService.active ? "监听中" : "未监听")
                + (ProximityService.lastRssiAt > 0 ? "，最近信号 " + ProximityService.lastRssiAddr
                        + " " + ProximityService.lastRssi + " dBm" : "")
                + (Prefs.lastUnlockAt(this) > 0 ? "\n上次开锁：" + (Prefs.lastUnlockOk(this) ? "成功"
                        : "失败 " + Prefs.lastUnlockDetail(this)) : ""));
        log.setText(Logs.text());
    }

    private EditText field(String hint, String value, boolean signedNumber) {
        TextView label = new TextView(this);
        label.setText(hint);
        col.addView(label);
        EditText e = new EditText(this);
        e.setText(value);
        // Signed input allows negative dBm values such as -70 in the threshold field.
        if (signedNumber) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        col.addView(e);
        return e;
    }

    private CheckBox check(String text, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(text);
        c.setChecked(on);
        col.addView(c);
        return c;
    }

    private void button(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(l);
        col.addView(b);
    }
}
