/*
 * Fetches a JSON release manifest over HTTP, downloads the APK it names into app-private storage,
 * verifies the file and hands it to the system installer. The manifest URL comes from the
 * "upd_url" entry of the "otd" preferences when that value is usable, and otherwise from the
 * built-in default. Values containing example.invalid count as unset and can be purged.
 * checkAndOffer runs the fetch on a worker thread, compares version codes and posts a dialog whose
 * positive button leads to downloadAndInstall, which calls download and then install. All status
 * text reaches Progress.onMessage through the shared main-thread handler MAIN.
 */
package com.torriria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线更新：拉取版本清单、下载 APK、校验、唤起安装。
 *
 * <p>清单示例（latest.json）：</p>
 * <pre>
 * {
 *   "versionCode": 5,
 *   "versionName": "1.2.0",
 *   "apkUrl": "https://example.com/downloads/torriria-1.2.0.apk",
 *   "notes": ["修复若干问题", "优化 NFC 识别速度"]
 * }
 * </pre>
 *
 * <p>清单支持两项可选的指纹字段：</p>
 * <ul>
 *   <li><code>sha256</code>：APK 文件的 SHA-256，下载完成后校验；不一致直接丢弃。</li>
 *   <li><code>signerSha256</code>：签名证书的 SHA-256。下载完成后读取 APK 签名并比对，
 *   读取失败或不一致即丢弃。未提供时与当前应用自身的签名证书比对。</li>
 * </ul>
 */
public final class UpdateChecker {
    /** 内置默认清单地址。 */
    private static final String DEFAULT_MANIFEST_URL =
            "https://download.torriria.example/packages/android/torriria/latest.json";
    /**
     * Timeouts in milliseconds, shared by the manifest request and the APK download: 15 s to
     * connect and 30 s per read.
     */
    private static final int TIMEOUT_READ = 30_000;
    private static final int TIMEOUT_CONNECT = 15_000;
    /**
     * Bound to the main looper. Every Progress callback and the dialog are posted through it so
     * that UI code never runs on the worker threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UpdateChecker() {}

    /** 实际生效的清单 URL(prefs 优先；prefs 是占位或空就用内置默认)。 */
    public static String manifestUrl(Context context) {
        // A saved override wins only if it is non-empty and free of the placeholder. Otherwise the
        // built-in default is returned, so the result is never an override that isDeadUrl rejects.
        String c = customManifestUrl(context);
        if (!c.isEmpty() && !isDeadUrl(c)) return c;
        return DEFAULT_MANIFEST_URL;
    }

    /** 用户手动保存的值；没保存返回空串。 */
    public static String customManifestUrl(Context context) {
        SharedPreferences p = context.getSharedPreferences("otd", Context.MODE_PRIVATE);
        String v = p.getString("upd_url", "");
        // Trimming makes whitespace-only input count as unset and keeps stray spaces out of URL
        // parsing.
        return v == null ? "" : v.trim();
    }

    /** 保存自定义更新源；空串或占位地址会清除覆盖，回到内置默认。 */
    public static void setManifestUrl(Context context, String url) {
        String trimmed = url == null ? "" : url.trim();
        SharedPreferences.Editor ed = context.getSharedPreferences("otd",
                Context.MODE_PRIVATE).edit();
        // The key is removed rather than stored, so the next read gets the getString default and
        // manifestUrl falls back to the built-in address.
        if (trimmed.isEmpty() || isDeadUrl(trimmed)) {
            ed.remove("upd_url");
        } else {
            ed.putString("upd_url", trimmed);
        }
        ed.apply();
    }

    /** 空串或占位域名 example.invalid 视为未配置。 */
    static boolean isDeadUrl(String url) {
        if (url == null) return true;
        // Lowercasing with Locale.US keeps the match independent of the device locale. contains()
        // finds the placeholder anywhere in the host, path or query.
        String t = url.trim().toLowerCase(Locale.US);
        return t.isEmpty() || t.contains("example.invalid");
    }

    /** 自动清掉 prefs 里的占位地址。 */
    public static void purgeDeadOverride(Context context) {
        // Any failure, including one from Logs.add, is swallowed, so this cleanup never throws to
        // its caller.
        try {
            String c = customManifestUrl(context);
            if (!c.isEmpty() && isDeadUrl(c)) {
                context.getSharedPreferences("otd", Context.MODE_PRIVATE)
                        .edit().remove("upd_url").apply();
                Logs.add("已清除无效的更新地址设置，改用内置更新地址");
            }
        } catch (Throwable ignored) {}
    }

    /** 是否有可用的更新源 URL */
    public static boolean hasUsableManifestUrl(Context context) {
        String url = manifestUrl(context);
        // manifestUrl only returns an override that passed isDeadUrl, so this check can fail only
        // when the built-in default itself is empty or a placeholder.
        return url != null && !url.isEmpty() && !isDeadUrl(url);
    }

    /**
     * Receives user-facing status text. Callers in this class invoke it only inside MAIN.post, so
     * it always runs on the main thread.
     */
    public interface Progress {
        void onMessage(String message);
    }

    /**
     * The file is streamed through the digest in 64 KiB chunks, so the APK is never held in memory
     * whole.
     */
    private static String sha256Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return Hex.toHex(md.digest());
    }

    /** 取 APK 第一张签名证书的 SHA-256(hex)；读取失败返回空串。 */
    private static String signerSha256Of(Context context, File apk) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(
                    apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Only the first certificate is hashed. An unparsable archive or one with no
            // signatures yields the empty string, and download treats that as a rejection.
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Hex.toHex(md.digest(pi.signatures[0].toByteArray()));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 取当前应用第一张签名证书的 SHA-256(hex)；读取失败返回空串。 */
    private static String ownSignerSha256(Context context) {
        try {
            // Uses the same digest as signerSha256Of, but over the installed package. download
            // uses it when the manifest gives no signerSha256, so the update must then be signed
            // like the running app.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Hex.toHex(md.digest(pi.signatures[0].toByteArray()));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 同步拉取并解析清单 */
    public static Update.Info fetch(Progress progress, String manifestOverride) throws Exception {
        // Does blocking network I/O, so it must run off the main thread. Here it is only reached
        // from the worker thread in checkAndOffer.
        String raw = get(manifestOverride);
        JSONObject obj = new JSONObject(raw);
        Update.Info info = new Update.Info();
        info.versionCode = obj.optInt("versionCode", 0);
        // A missing versionName falls back to the code as text, so versionCode 5 gives "5".
        info.versionName = obj.optString("versionName", String.valueOf(info.versionCode));
        // Fingerprints are lowercased here, and download also compares them case-insensitively.
        info.sha256 = obj.optString("sha256", "").toLowerCase();
        info.signerSha256 = obj.optString("signerSha256", "").toLowerCase();
        StringBuilder notes = new StringBuilder();
        Object notesObj = obj.opt("notes");
        // An array of notes is joined into bullet lines, so ["a","b"] becomes "• a\n• b". Any
        // other value is read as a plain string.
        if (notesObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) notesObj;
            for (int i = 0; i < arr.length(); i++) {
                if (notes.length() > 0) notes.append('\n');
                notes.append("• ").append(arr.optString(i, ""));
            }
        } else {
            notes.append(obj.optString("notes", ""));
        }
        info.notes = notes.toString();
        // file 字段按清单所在站点根拼成完整地址；否则使用 apkUrl 里的完整 URL。
        String siteBase = siteBaseOf(manifestOverride);
        String fileField = obj.optString("file", "");
        String apkUrlField = obj.optString("apkUrl", "");
        if (!fileField.isEmpty() && !siteBase.isEmpty()) {
            info.apkUrl = siteBase + (fileField.startsWith("/") ? "" : "/") + fileField;
        } else {
            info.apkUrl = apkUrlField;
        }
        // optInt returns 0 for a missing or non-numeric versionCode, so such a manifest is
        // rejected here.
        if (info.versionCode <= 0 || info.apkUrl.isEmpty()) {
            throw new Exception("更新清单内容不完整（需要 versionCode 和 file/apkUrl）");
        }
        return info;
    }

    /** 取「站点根」：从 manifest URL 反推协议、主机和端口。 */
    private static String siteBaseOf(String manifestUrl) {
        try {
            URL u = new URL(manifestUrl);
            // getPort returns -1 when the URL has no explicit port, and the scheme's default port
            // is then left implicit.
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
        } catch (Exception e) { return ""; }
    }

    /** 下载 APK 到 filesDir/updates/torriria-update.apk 并按清单校验 */
    public static File download(Context context, String url, Update.Info expected, Progress progress) throws Exception {
        // Returns the verified file in filesDir/updates, or throws with a message meant for
        // Progress.
        File dir = new File(context.getFilesDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建更新目录");
        // 清理老的下载文件
        File[] old = dir.listFiles();
        // Every earlier file in the directory is deleted first, so only the newest download is
        // kept there. Failed deletes are ignored.
        if (old != null) for (File f : old) f.delete();
        File out = new File(dir, "torriria-update.apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            // Only statuses of 400 and above abort, before any bytes are written to the output
            // file.
            if (code >= 400) throw new Exception("下载失败，HTTP " + code);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                long total = 0L;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                    total += n;
                    // Reports about every 512 KiB. A remainder smaller than the buffer means total
                    // lies within one buffer length past a multiple of 512 KiB, as with 524,288 +
                    // 1,000, whose remainder 1,000 is below 65,536. Small reads can trigger
                    // several reports in one window, and the whole-MB division makes early reports
                    // show 0 MB.
                    if (total % (512 * 1024) < buf.length && progress != null) {
                        final long mb = total / (1024 * 1024);
                        MAIN.post(() -> progress.onMessage("已下载 " + mb + " MB…"));
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        // 粗略校验：文件大小
        if (out.length() < 100_000) {
            throw new Exception("下载的文件过小，可能不是有效安装包");
        }
        // SHA-256 严格校验：清单里给了就必须吻合
        if (expected != null && !expected.sha256.isEmpty()) {
            String actual = sha256Of(out);
            if (!actual.equalsIgnoreCase(expected.sha256)) {
                out.delete();
                throw new Exception(
                        "校验失败：下载的 APK 与发布记录的 SHA-256 不一致（可能是网络损坏或被篡改），已丢弃");
            }
            MAIN.post(() -> { if (progress != null) progress.onMessage("SHA-256 校验通过"); });
        }
        // 签名校验：用读取出来的 APK 签名证书指纹比对（清单未给出时比对当前应用自身的签名）
        String expectedSigner = (expected != null && !expected.signerSha256.isEmpty())
                ? expected.signerSha256 : ownSignerSha256(context);
        if (expectedSigner.isEmpty()) {
            out.delete();
            throw new Exception("无法读取当前应用签名，已丢弃");
        }
        {
            // An unreadable signature and a mismatch both delete the file, so only a file that
            // passed every check is returned.
            String actual = signerSha256Of(context, out);
            if (actual.isEmpty()) {
                out.delete();
                throw new Exception("无法读取安装包签名，已丢弃");
            }
            if (!actual.equalsIgnoreCase(expectedSigner)) {
                out.delete();
                throw new Exception(
                        "签名不一致：这个包不是发布者签的，已丢弃");
            }
            MAIN.post(() -> { if (progress != null) progress.onMessage("签名校验通过"); });
        }
        return out;
    }

    /** 通过 FileProvider 唤起系统装包界面 */
    public static void install(Context context, File apk) {
        // The authority is the package name plus ".updateprovider". A FileProvider with paths
        // covering filesDir/updates must be declared under it, or getUriForFile throws. The read
        // grant lets the installer open the content URI, and NEW_TASK is needed because callers
        // pass an application context.
        Uri uri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".updateprovider", apk);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    /** 一站式：检查并引导 */
    public static void checkAndOffer(Activity activity, Progress progress) {
        // The application context is used for work on the worker thread. The current version code
        // is read once, before the thread starts.
        Context app = activity.getApplicationContext();
        int current = Update.versionCode(app);
        new Thread(() -> {
            try {
                if (!hasUsableManifestUrl(app)) {
                    MAIN.post(() -> progress.onMessage("尚未配置更新地址"));
                    return;
                }
                MAIN.post(() -> progress.onMessage("正在检查更新…"));
                Update.Info latest = fetchWithFallback(app, progress);
                // The last-check time is recorded only after a manifest was fetched and parsed;
                // any failure skips it.
                Update.setLastCheckMs(app, System.currentTimeMillis());
                if (!latest.isNewerThan(current)) {
                    MAIN.post(() -> progress.onMessage("已是最新版本（" + Update.versionName(app) + "）"));
                    return;
                }
                // An ignored version suppresses the dialog only for that exact code, so a later
                // release is offered again.
                if (latest.versionCode == Update.skippedVersion(app)) {
                    MAIN.post(() -> progress.onMessage("有新版 " + latest.versionName + "，但你之前选择了忽略"));
                    return;
                }
                MAIN.post(() -> showUpdateDialog(activity, latest, progress));
            } catch (Exception e) {
                MAIN.post(() -> progress.onMessage("检查更新失败：" + e.getMessage()));
            }
        }).start();
    }

    /**
     * 拉清单；自定义地址拉取失败时，自动 fallback 回内置默认地址一次。
     */
    private static Update.Info fetchWithFallback(Context app, Progress progress) throws Exception {
        // The fallback is a single retry against the default. An error from that retry propagates
        // to checkAndOffer, which reports it.
        String url = manifestUrl(app);
        try {
            return fetch(progress, url);
        } catch (Exception e) {
            // 已经是内置默认就别 fallback 了
            if (url.equals(DEFAULT_MANIFEST_URL)) throw e;
            MAIN.post(() -> progress.onMessage("自定义更新地址不可用，改用内置地址…"));
            return fetch(progress, DEFAULT_MANIFEST_URL);
        }
    }

    private static void showUpdateDialog(Activity activity, Update.Info info, Progress progress) {
        if (activity.isFinishing() || activity.isDestroyed()) return;   // 检查期间页面已关或重建
        StringBuilder msg = new StringBuilder();
        msg.append("当前版本：").append(Update.versionName(activity)).append('\n')
                .append("新版本：").append(info.versionName).append("\n\n");
        if (!info.notes.isEmpty()) msg.append(info.notes).append("\n\n");
        // Here the permission only adds a hint to the message. The button handler checks again
        // when pressed.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            msg.append("首次安装更新需要授权「允许安装未知应用」，按确定后会跳转到设置页。");
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(msg.toString())
                .setPositiveButton("下载并安装", (d, w) -> {
                    // Without permission, the button just opens the per-app unknown-sources
                    // settings and returns without downloading. The user must start the check
                    // again after granting it.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Throwable ignored) {}
                        return;
                    }
                    downloadAndInstall(activity, info, progress);
                })
                .setNeutralButton("忽略此版本", (d, w) ->
                        Update.setSkippedVersion(activity, info.versionCode))
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Download and verification run on a new thread. install is posted to the main thread, and any
     * failure there, such as a FileProvider mismatch, is reported through Progress rather than
     * thrown.
     */
    private static void downloadAndInstall(Activity activity, Update.Info info, Progress progress) {
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            try {
                MAIN.post(() -> progress.onMessage("开始下载 " + info.versionName + "…"));
                File apk = download(app, info.apkUrl, info, progress);
                MAIN.post(() -> {
                    progress.onMessage("下载完成，正在唤起安装…");
                    try { install(app, apk); }
                    catch (Throwable e) { progress.onMessage("唤起安装失败：" + e.getMessage()); }
                });
            } catch (Exception e) {
                MAIN.post(() -> progress.onMessage("下载失败：" + e.getMessage()));
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        // Reads the whole body into memory and decodes it as UTF-8. The connection is disconnected
        // in finally whether reading succeeds or fails.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setRequestMethod("GET");
        try {
            int code = conn.getResponseCode();
            if (code >= 400) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                return bos.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
