/*
 * Wraps three cloud calls as blocking form POSTs, so callers must run them off the main thread.
 * login trades the account and the MD5 hex of the password for an access token. keys and unlock
 * start from auth, which adds clientId, the stored access token and the current time in
 * milliseconds. Each request goes through post, which form-encodes the map in insertion order and
 * parses the reply as JSON even for HTTP errors. Each method turns a reply that lacks its success
 * field into an exception carrying error's text.
 */
package com.torriria.app;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** 门锁云端接口（地址取 Prefs.base）：登录、钥匙列表、远程开锁。 */
public final class Api {
    private Api() {}

    /** MAC 归一化：只留十六进制位并大写，12 位时按冒号分组；空值返回空串。 */
    public static String normMac(String mac) {
        if (mac == null) return "";
        String h = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        // Only exactly 12 hex digits get colons, so input like "ab-cd" comes back as "ABCD".
        if (h.length() != 12) return h;
        StringBuilder sb = new StringBuilder();
        // A colon goes before every pair except the first: "a1b2c3d4e5f6" becomes
        // "A1:B2:C3:D4:E5:F6".
        for (int i = 0; i < 12; i += 2) sb.append(i == 0 ? "" : ":").append(h, i, i + 2);
        return sb.toString();
    }

    /** 账号登录，保存 token。 */
    public static void login(Context c, String user, String password) throws Exception {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("clientId", Prefs.clientId(c));
        f.put("clientSecret", Prefs.clientSecret(c));
        f.put("username", user);
        // The server receives the 32-character lowercase hex of the password's MD5 digest, not the
        // typed text.
        f.put("password", Hex.toHex(MessageDigest.getInstance("MD5")
                .digest(password.getBytes(StandardCharsets.UTF_8))));
        JSONObject o = post(Prefs.base(c) + "/oauth2/token", f);
        String tok = o.optString("access_token", "");
        // An absent or empty access_token counts as a refusal, and nothing is stored in that case.
        if (tok.isEmpty()) throw new Exception(error(o));
        Prefs.setUsername(c, user);
        // A reply without expires_in passes 0.
        Prefs.setToken(c, tok, o.optLong("expires_in", 0));
    }

    /** 拉取钥匙列表并缓存。 */
    public static JSONArray keys(Context c) throws Exception {
        Map<String, String> f = auth(c);
        // Only the first page is requested, holding at most 100 keys.
        f.put("pageNo", "1");
        f.put("pageSize", "100");
        JSONObject o = post(Prefs.base(c) + "/v3/key/list", f);
        JSONArray list = o.optJSONArray("list");
        if (list == null) throw new Exception(error(o));
        // The cache is replaced only after a list has arrived, so a failed fetch keeps the
        // previous one.
        Prefs.setKeyListJson(c, list.toString());
        return list;
    }

    /** 远程开当前选中的锁。 */
    public static void unlock(Context c) throws Exception {
        Map<String, String> f = auth(c);
        f.put("lockId", String.valueOf(Prefs.lockId(c)));
        JSONObject o = post(Prefs.base(c) + "/v3/lock/unlock", f);
        // Success needs errcode to be exactly 0; a reply without errcode reads as -1 and fails.
        if (o.optInt("errcode", -1) != 0) throw new Exception(error(o));
    }

    private static Map<String, String> auth(Context c) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("clientId", Prefs.clientId(c));
        f.put("accessToken", Prefs.accessToken(c));
        f.put("date", String.valueOf(System.currentTimeMillis()));
        return f;
    }

    private static String error(JSONObject o) {
        // Falls back from errmsg to description to the whole reply text, so a reply of just
        // {"errcode":1} yields that JSON as the message.
        return o.optString("errmsg", o.optString("description", o.toString()));
    }

    private static JSONObject post(String url, Map<String, String> form) throws Exception {
        Uri.Builder b = new Uri.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) b.appendQueryParameter(e.getKey(), e.getValue());
        // Uri.Builder percent-encodes each key and value, giving a body such as
        // clientId=x&pageNo=1.
        byte[] body = b.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            int code = conn.getResponseCode();
            // Replies with status 400 or above are read from the error stream, so the server's
            // JSON explanation still reaches error; if there is no such stream, the call fails as
            // "HTTP <code>".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) throw new Exception("HTTP " + code);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            }
            // A body that is not a JSON object throws here.
            return new JSONObject(bos.toString("UTF-8"));
        } finally {
            // Runs after success and failure alike and releases the connection.
            conn.disconnect();
        }
    }
}
