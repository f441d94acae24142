/*
 * Writes this device's unlock URI onto a physical NFC tag as a single NDEF URI record. onCreate
 * picks the URI from TriggerGuard, builds the view in code and shows the status. A toggle switches
 * between the https link and the local deep link. While the screen is resumed, reader mode hands
 * tags to onTag, which runs writeTo on a worker thread and posts the result back to the UI thread.
 * The busy flag keeps writes one at a time, and onPause turns reader mode off again.
 */
package com.torriria.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 在本机把一枚 NFC 物理标签写成开锁标签（NDEF URI 记录）。
 */
public class NfcWriteActivity extends Activity {

    /**
     * Null when the device has no NFC hardware. render and onResume check this before using it,
     * and onPause only uses it after reader mode was enabled.
     */
    private NfcAdapter adapter;
    /**
     * The URI the next write uses. togglePayload recomputes it, and writeTo reads it from the
     * worker thread.
     */
    private String targetUri;
    private TextView uriView, statusView;
    private Button payloadButton, enableButton;
    /**
     * Set only after enableReaderMode succeeds, so onPause disables reader mode only when it was
     * actually turned on.
     */
    private boolean readerActive;
    /**
     * Claimed by compareAndSet in onTag, so a tag that arrives while an earlier write's thread
     * still runs is dropped rather than queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * NEW_TASK lets callers start this screen without an activity context. CLEAR_TOP clears
     * anything stacked above an existing instance instead of opening a second writer.
     */
    public static Intent intent(Context ctx) {
        return new Intent(ctx, NfcWriteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** true = 写 https App Link；false = 写 torriria:// 本地深链。 */
    private boolean writeAppLink = true;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // targetUri and adapter must be set before buildUi and render, which both read them.
        targetUri = currentUri();
        adapter  = NfcAdapter.getDefaultAdapter(this);
        setContentView(buildUi());
        render();
    }

    private String currentUri() {
        return writeAppLink ? TriggerGuard.appLinkUri(this)
                            : TriggerGuard.unlockUri(this);
    }

    /**
     * Lays out heading, selectable URI, payload toggle, status line, settings button and hint top
     * to bottom. The four views that change later are kept in fields.
     */
    private View buildUi() {
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        col.setPadding(pad, pad, pad, pad);
        root.addView(col);

        col.addView(text("写入内容（NDEF URI 记录）", 15, Typeface.DEFAULT_BOLD));
        uriView = text(targetUri, 13, Typeface.MONOSPACE);
        uriView.setTextIsSelectable(true);
        uriView.setPadding(0, dp(6), 0, dp(6));
        col.addView(uriView, matchWrap());

        payloadButton = new Button(this);
        payloadButton.setOnClickListener(v -> togglePayload());
        col.addView(payloadButton, matchWrap());
        // Needs payloadButton already assigned, so it runs after the button is created.
        renderPayloadButton();

        statusView = text("", 14, Typeface.DEFAULT);
        statusView.setTextColor(Color.DKGRAY);
        statusView.setPadding(0, dp(14), 0, dp(6));
        col.addView(statusView, matchWrap());

        enableButton = new Button(this);
        enableButton.setText("去系统设置开启 NFC");
        enableButton.setOnClickListener(v -> openNfcSettings());
        col.addView(enableButton, matchWrap());

        TextView hint = text("提示：标签里那串密钥是明文，任何手机贴一下就能读走。"
                + "想让克隆标签失效，在「设置 → 外部触发安全」里开启“外部触发需要手机已解锁”。",
                12, Typeface.DEFAULT);
        col.addView(hint);
        return root;
    }

    /**
     * Flips the payload kind, then refreshes every view that depends on it. A write already
     * running keeps the URI it captured.
     */
    private void togglePayload() {
        writeAppLink = !writeAppLink;
        targetUri = currentUri();
        uriView.setText(targetUri);
        renderPayloadButton();
        render();
        Logs.add("写卡内容切换为 " + (writeAppLink
                ? "App Link（https）" : "本地深链（torriria://）"));
    }

    private void renderPayloadButton() {
        payloadButton.setText(writeAppLink
                ? "当前写入 App Link（https，亮屏免确认）· 点一下改成本地深链"
                : "当前写入本地深链（torriria://）· 点一下改成 App Link");
    }

    @Override protected void onResume() {
        super.onResume();
        render();
        // With no adapter or NFC switched off there is nothing to listen for. render has already
        // shown why, and readerActive stays false.
        if (adapter == null || !adapter.isEnabled()) return;
        try {
            // Polls NFC-A, B, F and V so every one of these tag types reaches onTag while this
            // screen is in front.
            adapter.enableReaderMode(this, this::onTag, NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V, null);
            readerActive = true;
        } catch (Throwable e) { Logs.add("NFC 读卡模式启动失败: " + e); }
    }

    @Override protected void onPause() {
        if (readerActive) {
            // Errors while disabling are swallowed so that super.onPause still runs.
            try { adapter.disableReaderMode(this); } catch (Throwable t) { /* ignore */ }
            readerActive = false;
        }
        super.onPause();
    }

    private void render() {
        // Three states: no hardware hides the settings button, NFC off shows it, and NFC on shows
        // write instructions whose last paragraph depends on writeAppLink.
        if (adapter == null) {
            setStatus("这台手机没有 NFC 功能，无法本机写卡。\n可以照上面的链接用「NFC Tools」等 APP 在别的设备上写入。");
            enableButton.setVisibility(View.GONE);
        } else if (!adapter.isEnabled()) {
            setStatus("NFC 未开启，打开后把标签贴到手机背面上部即可写入。");
            enableButton.setVisibility(View.VISIBLE);
        } else {
            enableButton.setVisibility(View.GONE);
            setStatus("把空白标签贴到手机背面上部（摄像头附近），保持不动直到提示完成。\n"
                    + "NTAG213/215/216、Ultralight 这类 NDEF 空白标签都可以；门禁卡和已被设为只读的卡写不进去。\n\n"
                    + (writeAppLink
                    ? "App Link 要“碰一下直接开锁、不再弹确认”，前提是域名验证过：设置 → 应用 → 靠近开锁 → 默认打开 → 打开支持的链接 = 允许。验证不通过就切成本地深链，功能一样，只是每次多一步确认。"
                    : "本地深链不依赖域名验证，但部分系统（澎湃 OS）会先弹一次确认。"));
        }
    }

    // ---- 写入 ----

    private void onTag(Tag tag) {
        // If another write holds busy, this tag is ignored and the user must present it again.
        if (tag == null || !busy.compareAndSet(false, true)) return;
        // Tag I/O blocks, so it runs off the UI thread.
        new Thread(() -> {
            String status;
            try { status = writeTo(tag); }
            catch (Throwable t) {
                String m = t.getMessage();
                // Falls back to the exception's simple class name when the message is null or
                // empty, e.g. a bare IOException shows as IOException.
                status = "写入失败："
                        + (m == null || m.isEmpty() ? t.getClass().getSimpleName() : m);
            }
            finally { busy.set(false); }
            // An effectively final copy for the lambda, since status is assigned in both try and
            // catch.
            String s = status;
            runOnUiThread(() -> {
                // The activity may have closed while the write ran, so its views are left alone
                // then.
                if (isFinishing() || isDestroyed()) return;
                setStatus(s);
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private String writeTo(Tag tag) throws Exception {
        String uri = targetUri;   // 写入途中切换内容不影响这一次
        NdefMessage msg = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(uri) });
        Ndef ndef = Ndef.get(tag);
        // A tag without Ndef tech is not NDEF formatted yet. formatAndWrite formats it and writes
        // msg in one step.
        if (ndef == null) return formatAndWrite(tag, msg);

        // 标签里已经是同一条 URI 就不重写。
        NdefMessage existing = ndef.getCachedNdefMessage();
        // The cached message is what the tag held when it was discovered, read without connecting.
        // Only records equal to one of this device's two URIs count.
        String carried = existing == null ? null : carriedPayload(existing);
        if (uri.equals(carried)) {
            return "这张标签已经是开锁标签，不用重写。";
        }
        // Notes which of the app's payloads is being replaced. A tag with foreign or empty content
        // gets no note.
        String replaced = carried == null ? "" : "（已从" + payloadName(carried) + "改写）";

        ndef.connect();
        try {
            // Checked after connect. A read-only tag yields a message instead of an exception.
            if (!ndef.isWritable())
                return "这张标签不可写（只读卡、已被锁定或不是空白标签）。";
            int max = ndef.getMaxSize();
            // The full serialized length of the message, compared against the tag's NDEF capacity
            // before writing.
            int need = msg.getByteArrayLength();
            if (need > max)
                return "标签容量不够：需要 " + need + " 字节，这张只有 " + max
                        + " 字节。换一张 NTAG215 以上的空白标签。";
            ndef.writeNdefMessage(msg);
            return "✅ 写入完成" + replaced + "：" + payloadName(uri)
                    + "。退出这个页面，碰一下标签试试开锁。";
        } finally {
            // Close errors are swallowed so they cannot replace the write's result or its
            // exception.
            try { ndef.close(); } catch (Exception ignore) { }
        }
    }

    /** 从 NDEF 消息里取出本机的开锁 URI（App Link 或本地深链），没有则返回 null。 */
    private String carriedPayload(NdefMessage msg) {
        // Both URIs are computed here instead of using targetUri, so a tag holding either payload
        // is recognised whichever kind is selected.
        String ourAppLink = TriggerGuard.appLinkUri(this);
        String ourLocal   = TriggerGuard.unlockUri(this);
        for (NdefRecord r : msg.getRecords()) {
            Uri u = null;
            // toUri gives null for records that are not URIs. An exception is treated the same
            // way.
            try { u = r.toUri(); } catch (Exception ignore) { }
            if (u == null) continue;
            String s = u.toString();
            // The first matching record wins, and any other records are ignored.
            if (ourAppLink.equals(s) || ourLocal.equals(s)) return s;
        }
        return null;
    }

    private static String payloadName(String uri) {
        // Any URI beginning with https counts as the App Link. Everything else counts as the local
        // deep link.
        return uri.startsWith("https") ? "App Link" : "本地深链";
    }

    /** 未做 NDEF 格式化的标签：格式化并写入。 */
    private String formatAndWrite(Tag tag, NdefMessage msg) throws Exception {
        NdefFormatable fmt = NdefFormatable.get(tag);
        // A tag supporting neither Ndef nor NdefFormatable gets a message listing its
        // technologies.
        if (fmt == null)
            return "这张标签不是 NDEF 标签（" + techs(tag)
                    + "），本机写不了。用 NTAG213/215/216 或 Ultralight 空白标签。";
        fmt.connect();
        try { fmt.format(msg); } finally {
            try { fmt.close(); } catch (Exception ignore) { }
        }
        return "✅ 已格式化并写入。退出这个页面，碰一下标签试试开锁。";
    }

    private static String techs(Tag tag) {
        StringBuilder sb = new StringBuilder();
        for (String t : tag.getTechList()) {
            if (sb.length() > 0) sb.append(" / ");
            // Keeps only the simple class name, so android.nfc.tech.NfcA becomes NfcA. Names are
            // joined as NfcA / MifareUltralight.
            int dot = t.lastIndexOf('.');
            sb.append(dot >= 0 ? t.substring(dot + 1) : t);
        }
        return sb.toString();
    }

    private void openNfcSettings() {
        // If no activity handles this action, the catch tells the user to open settings by hand.
        try { startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)); }
        catch (Throwable t) {
            Toast.makeText(this, "请在系统设置里手动开启 NFC", Toast.LENGTH_LONG).show();
        }
    }

    private void setStatus(String s) {
        statusView.setText(s);
        // Every status is also logged, flattened onto one line.
        Logs.add(s.replace('\n', ' '));
    }

    private TextView text(String s, float sp, Typeface tf) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTypeface(tf);
        return t;
    }
    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Converts dp to pixels. At density 2.75, dp(16) = round(44.0) = 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
