/*
 * Static accessors over the app's default SharedPreferences for API credentials, login session,
 * cached key list, selected lock, trigger tuning, the on/off switch, the last unlock result,
 * trigger security and the NFC tag secret. Each getter supplies its own default when a key is
 * absent. Each setter uses apply, so new values are readable at once while the disk write happens
 * in the background. Every access goes through sp, which runs a one-time migration on its first
 * call in a process.
 */
package com.torriria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 持久化配置与运行态的读写。
 */
public final class Prefs {
    /**
     * Default for tagSecret. migrate removes a stored value equal to this, so reads fall back to
     * the constant.
     */
    public static final String DEFAULT_TAG_SECRET = "YOUR_DEFAULT_TAG_SECRET";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        // Uses the application context, so every caller shares the same preferences file whichever
        // context it passes.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(c.getApplicationContext());
        if (!migrationDone) {
            // The flag is set before migrating, so a migration that throws is not retried on every
            // access in this process.
            migrationDone = true;           // 先置标志，只迁移一次
            try { migrate(sp); } catch (Throwable ignore) { /* 迁移失败不影响读取 */ }
        }
        return sp;
    }
    /**
     * Resets with each process. The persisted guardDefaultsV5 marker is what stops migrate from
     * repeating across restarts.
     */
    private static volatile boolean migrationDone;

    // ---- 凭据 ----
    public static String base(Context c)         { return sp(c).getString("base", "https://api.ttlock.com.cn"); }
    public static void setBase(Context c, String v){ sp(c).edit().putString("base", v).apply(); }
    public static String clientId(Context c)     { return sp(c).getString("clientId", "YOUR_CLIENT_ID"); }
    public static String clientSecret(Context c) { return sp(c).getString("clientSecret", "YOUR_CLIENT_SECRET"); }
    /**
     * Both values go through one editor so they are applied together.
     */
    public static void setCreds(Context c, String id, String secret) {
        sp(c).edit().putString("clientId", id).putString("clientSecret", secret).apply();
    }

    // ---- 会话 ----
    public static String username(Context c)     { return sp(c).getString("username", ""); }
    public static void setUsername(Context c, String v) { sp(c).edit().putString("username", v).apply(); }
    public static String accessToken(Context c)  { return sp(c).getString("accessToken", ""); }
    public static long tokenExpiry(Context c)    { return sp(c).getLong("tokenExpiry", 0); }
    /**
     * Stores an absolute expiry. With expiresInSec 7200 at time T, tokenExpiry becomes T +
     * 7,200,000 ms.
     */
    public static void setToken(Context c, String tok, long expiresInSec) {
        sp(c).edit().putString("accessToken", tok)
                .putLong("tokenExpiry", System.currentTimeMillis() + expiresInSec * 1000L).apply();
    }
    /**
     * Only the token is removed and tokenExpiry stays. hasSession still fails because accessToken
     * then reads back empty.
     */
    public static void clearToken(Context c)     { sp(c).edit().remove("accessToken").apply(); }

    // ---- 钥匙列表缓存 ----
    public static String keyListJson(Context c)  { return sp(c).getString("keyList", "[]"); }
    public static void setKeyListJson(Context c, String v) { sp(c).edit().putString("keyList", v).apply(); }
    /** 用户在钥匙列表里点选的锁下标；-1=未选。 */
    public static int savedLockIndex(Context c)        { return sp(c).getInt("keyIndex", -1); }
    public static void setSavedLockIndex(Context c, int i) { sp(c).edit().putInt("keyIndex", i).apply(); }

    /** 有 token 且距过期还有一天以上。 */
    public static boolean hasSession(Context c) {
        // Demands more than 24 h of remaining life. A token expiring in 30 h passes, but one
        // expiring in 20 h does not, so a session counts as gone a day early.
        String t = accessToken(c);
        return t != null && !t.isEmpty() && tokenExpiry(c) > System.currentTimeMillis() + 24 * 3600_000L;
    }

    // ---- 锁 ----
    public static String lockData(Context c)     { return sp(c).getString("lockData", ""); }
    public static String lockMac(Context c)      { return sp(c).getString("lockMac", ""); }
    public static String lockName(Context c)     { return sp(c).getString("lockName", ""); }
    public static int lockId(Context c)          { return sp(c).getInt("lockId", 0); }
    /**
     * All four lock fields are written in one edit so they are applied together.
     */
    public static void setLock(Context c, String data, String mac, String name, int id) {
        sp(c).edit().putString("lockData", data).putString("lockMac", mac)
                .putString("lockName", name).putInt("lockId", id).apply();
    }

    /**
     * 广播侧的锁地址；未记录时退回钥匙列表里的 MAC。
     */
    public static String advAddress(Context c) {
        String a = sp(c).getString("advAddress", "");
        // An empty stored value counts as unset, so the result falls back to lockMac.
        return (a == null || a.isEmpty()) ? lockMac(c) : a;
    }
    public static void setAdvAddress(Context c, String v) { sp(c).edit().putString("advAddress", v).apply(); }

    // ---- 触发设置 ----
    public static final int MODE_OFF = 0, MODE_HANDS_FREE = 1, MODE_SCREEN_ON = 2;
    public static int mode(Context c)            { return sp(c).getInt("mode", MODE_OFF); }
    public static void setMode(Context c, int v) { sp(c).edit().putInt("mode", v).apply(); }
    public static int threshold(Context c)       { return sp(c).getInt("threshold", -63); }
    public static void setThreshold(Context c,int v){ sp(c).edit().putInt("threshold", v).apply(); }
    public static int hits(Context c)            { return sp(c).getInt("hits", 2); }
    public static void setHits(Context c,int v)  { sp(c).edit().putInt("hits", v).apply(); }
    public static long cooldownMs(Context c)     { return sp(c).getLong("cooldown", 90_000); }
    public static void setCooldownMs(Context c,long v){ sp(c).edit().putLong("cooldown", v).apply(); }
    public static long rearmMs(Context c)        { return sp(c).getLong("rearm", 20_000); }
    public static int scanWindowMs(Context c)    { return sp(c).getInt("scanWindow", 5000); }
    public static int scanPauseMs(Context c)     { return sp(c).getInt("scanPause", 5000); }
    public static boolean fastScan(Context c)    { return sp(c).getBoolean("fastScan", false); }
    public static void setFastScan(Context c,boolean v){ sp(c).edit().putBoolean("fastScan", v).apply(); }

    // ---- 开关 ----
    public static boolean armed(Context c)       { return sp(c).getBoolean("serviceOn", false); }
    /**
     * Stored under the key serviceOn, although the accessors call it armed.
     */
    public static void setArmed(Context c, boolean v) { sp(c).edit().putBoolean("serviceOn", v).apply(); }

    // ---- 运行态（只读回显用） ----
    public static long lastUnlockAt(Context c)   { return sp(c).getLong("lastUnlockAt", 0); }
    public static boolean lastUnlockOk(Context c){ return sp(c).getBoolean("lastUnlockOk", false); }
    public static int lastUnlockBattery(Context c){ return sp(c).getInt("lastUnlockBattery", -1); } // -1=未知
    public static String lastUnlockDetail(Context c){ return sp(c).getString("lastUnlockDetail", ""); }
    /**
     * The timestamp is taken at write time. A null detail is stored as an empty string, so
     * lastUnlockDetail returns empty text rather than null for it.
     */
    public static void setUnlockResult(Context c, boolean ok, int battery, String detail) {
        sp(c).edit().putLong("lastUnlockAt", System.currentTimeMillis())
                .putBoolean("lastUnlockOk", ok).putInt("lastUnlockBattery", battery)
                .putString("lastUnlockDetail", detail == null ? "" : detail).apply();
    }

    // ---- 外部触发安全 ----
    /**
     * 外部触发是否要求手机已解锁；默认关。
     */
    public static boolean requireUnlock(Context c){ return sp(c).getBoolean("requireUnlock", false); }
    public static void setRequireUnlock(Context c, boolean v){ sp(c).edit().putBoolean("requireUnlock", v).apply(); }

    // ---- 物理标签（NFC） ----
    /**
     * NFC 标签里写入的开锁密钥。
     */
    public static String tagSecret(Context c) { return sp(c).getString("tagSecret", DEFAULT_TAG_SECRET); }
    public static void setTagSecret(Context c, String v) { sp(c).edit().putString("tagSecret", v).apply(); }

    private static void migrate(SharedPreferences sp) {
        // Runs once per install, because the guardDefaultsV5 marker is written in the same edit as
        // the removals.
        if (sp.getBoolean("guardDefaultsV5", false)) return;
        // Removing requireUnlock makes later reads return its default false. The
        // allowTriggerWhenLocked key is dropped as well.
        SharedPreferences.Editor ed = sp.edit().remove("requireUnlock").remove("allowTriggerWhenLocked")
                .putBoolean("guardDefaultsV5", true);
        // 空值或等于默认密钥时清掉，回到默认值。
        String raw = sp.getString("tagSecret", "");
        // Removing the key rather than writing a value means tagSecret reads return
        // DEFAULT_TAG_SECRET from then on.
        if (raw == null || raw.isEmpty() || DEFAULT_TAG_SECRET.equals(raw)) ed.remove("tagSecret");
        ed.apply();
    }

    /** 诊断开关，默认关。 */
    public static boolean diagnostics(Context c) { return sp(c).getBoolean("diag", false); }
    public static void setDiagnostics(Context c, boolean v) { sp(c).edit().putBoolean("diag", v).apply(); }
}
