/*
 * Decides whether an unlock request may proceed, and builds the two link strings that carry the
 * shared secret. check applies its tests in order: missing lock data, a locked keyguard with
 * requireUnlock on, an internal source, and then, for external callers, either the keyguard alone
 * when no secret is saved or the secret taken from the intent's data. secretOk offers the same
 * comparison for a bare string and returns false whenever no secret is saved.
 */
package com.torriria.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 外部触发（深链 Uri）与内部触发的开锁门禁。
 *
 * 裁决顺序：
 *   - 没有门锁凭证 → {@link Verdict#DENY_NO_CREDENTIALS}。
 *   - 系统锁屏中且 requireUnlock 开 → {@link Verdict#DENY_LOCKED}（内部调用同样适用）。
 *   - 内部调用 → {@link Verdict#ALLOW}。
 *   - 外部调用且已设密钥：必须携带正确密钥（query 参数或路径段）→ {@link Verdict#ALLOW}，
 *     否则 {@link Verdict#DENY_NO_SECRET} / {@link Verdict#DENY_WRONG_SECRET}。
 *   - 外部调用且未设密钥：锁屏中 → {@link Verdict#DENY_LOCKED}，否则放行。
 */
public final class TriggerGuard {

    private TriggerGuard() {}

    public enum Verdict {
        /** 放行 */
        ALLOW,
        /** 阻断：系统锁屏中 */
        DENY_LOCKED,
        /** 阻断：外部触发但没带密钥 */
        DENY_NO_SECRET,
        /** 阻断：外部触发但密钥不匹配 */
        DENY_WRONG_SECRET,
        /** 阻断：没有门锁凭证 */
        DENY_NO_CREDENTIALS
    }

    private static final String DEEP_LINK = "torriria://unlock";

    /** Android App Links 入口。 */
    private static final String APP_LINKS_URI = "https://door.example/unlock";

    /** 密钥参数名 */
    public static final String SECRET_PARAM = "k";

    /** @return 完整深链，密钥已 URL 编码；未设密钥时返回裸链 */
    public static String unlockUri(Context ctx) {
        String key = Prefs.tagSecret(ctx);
        // Uri.encode escapes reserved characters so getQueryParameter decodes the same key again;
        // for example, "a b&c" becomes "a%20b%26c".
        return DEEP_LINK + (key.isEmpty() ? "" : ("?" + SECRET_PARAM + "=" + Uri.encode(key)));
    }

    /** @return 完整 app-link，密钥已 URL 编码；未设密钥时返回裸链 */
    public static String appLinkUri(Context ctx) {
        String key = Prefs.tagSecret(ctx);
        return APP_LINKS_URI + (key.isEmpty() ? "" : ("?" + SECRET_PARAM + "=" + Uri.encode(key)));
    }

    /**
     * 核心裁决。
     *
     * @param intent 深链 intent(内部调用传 null)
     * @param source {@link Source#INTERNAL}=本进程调用(免密钥), {@link Source#EXTERNAL}=外部深链(需密钥)
     */
    public static Verdict check(Context ctx, Intent intent, Source source) {
        // 没有门锁凭证：一律不开
        if (Prefs.lockData(ctx).isEmpty()) return Verdict.DENY_NO_CREDENTIALS;

        // Read once and used twice: first for requireUnlock, then for external calls when no
        // secret is saved.
        boolean locked = isLocked(ctx);
        // requireUnlock 开且锁屏中：内外部触发都拒绝
        if (locked && Prefs.requireUnlock(ctx)) return Verdict.DENY_LOCKED;

        // 内部调用免密钥
        if (source == Source.INTERNAL) return Verdict.ALLOW;

        // ===== 外部触发 =====
        String saved = Prefs.tagSecret(ctx);
        if (saved == null || saved.isEmpty()) {
            // 未设密钥时，锁屏中不放行
            if (locked) return Verdict.DENY_LOCKED;
            return Verdict.ALLOW;
        }
        String provided = extractSecret(intent);
        if (provided == null || provided.isEmpty()) return Verdict.DENY_NO_SECRET;
        // An absent or empty secret gives DENY_NO_SECRET before any comparison is made.
        if (!constantTimeEquals(provided, saved)) return Verdict.DENY_WRONG_SECRET;
        // 密钥对上即放行
        return Verdict.ALLOW;
    }

    /** 内部调用捷径(=INTERNAL)。 */
    public static Verdict checkInternal(Context ctx) {
        return check(ctx, null, Source.INTERNAL);
    }

    /** 轻量密钥校验：未设密钥/不匹配 一律拒绝。 */
    public static boolean secretOk(Context ctx, String provided) {
        String saved = Prefs.tagSecret(ctx);
        if (saved == null || saved.isEmpty()) return false;
        // A null provided value becomes "", which cannot match a saved secret that is non-empty at
        // this point.
        return constantTimeEquals(provided == null ? "" : provided, saved);
    }

    /** 调用来源。 */
    public enum Source {
        /** 外部唤起，需密钥。 */
        EXTERNAL,
        /** 进程内调用，免密钥。 */
        INTERNAL
    }

    /** 系统锁屏是否正在锁定(设备带凭据时)。 */
    public static boolean isLocked(Context ctx) {
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return false;
            // Both conditions must hold: a keyguard showing on a device without a secure
            // credential counts as unlocked. A missing manager also counts as unlocked.
            return km.isKeyguardLocked() && km.isDeviceSecure();
        } catch (Throwable t) {
            return true;   // 不确定就按锁定处理，宁严勿松
        }
    }

    /** 从深链提取密钥：?k=... 优先，其次首个非空路径段。 */
    private static String extractSecret(Intent intent) {
        if (intent == null) return null;
        Uri data = intent.getData();
        if (data == null) return null;
        String q = data.getQueryParameter(SECRET_PARAM);
        if (q != null && !q.isEmpty()) return q;
        for (String seg : data.getPathSegments()) {
            if (seg != null && !seg.isEmpty()) return seg;
        }
        return null;
    }

    /** 常量时间比较，避免时序差异泄露密钥。 */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] x = a.getBytes();
        byte[] y = b.getBytes();
        // After the length check, the loop reads every byte and has no early exit on a mismatch.
        if (x.length != y.length) return false;
        int diff = 0;
        // XOR is zero only for equal bytes: 0x61 against 0x62 gives 0x03, and once diff is
        // non-zero it stays that way.
        for (int i = 0; i < x.length; i++) diff |= (x[i] ^ y[i]);
        return diff == 0;
    }
}
