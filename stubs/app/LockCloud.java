/*
 * Stand-in for the lock's cloud API, for tests: on 127.0.0.1 (port 0) it logs one account in
 * (/oauth2/token, MD5 password), lists its keys (/v3/key/list) and counts remote unlocks per lock
 * (/v3/lock/unlock), checking client id, secret and token as the real service would.
 */
package stubs.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LockCloud implements AutoCloseable {
    private final HttpServer server;
    private final String clientId, clientSecret, user, passwordMd5;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> keys = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicInteger> unlocks = new ConcurrentHashMap<>();

    public LockCloud(String clientId, String clientSecret, String user, String password) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        passwordMd5 = md5.toString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth2/token", ex -> reply(ex, token(form(ex))));
        server.createContext("/v3/key/list", ex -> reply(ex, keyList(form(ex))));
        server.createContext("/v3/lock/unlock", ex -> reply(ex, unlock(form(ex))));
        server.start();
    }

    public void addLock(int lockId, String mac, String alias) {
        String lockData = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        keys.put(lockId, "{\"lockId\":" + lockId + ",\"lockMac\":\"" + mac + "\",\"lockAlias\":\"" + alias
                + "\",\"lockData\":\"" + lockData + "\"}");
        unlocks.put(lockId, new AtomicInteger());
    }

    public int unlocks(int lockId) { return unlocks.get(lockId).get(); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private String token(Map<String, String> f) {
        if (!clientId.equals(f.get("clientId")) || !clientSecret.equals(f.get("clientSecret"))) {
            return error(1, "invalid client");
        }
        if (!user.equals(f.get("username")) || !passwordMd5.equals(f.get("password"))) {
            return error(2, "invalid account or password");
        }
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.add(t);
        // Tokens issued here are kept in memory and never expire, although expires_in says 7776000
        // seconds; a real OAuth2 token stops working after its lifetime.
        return "{\"access_token\":\"" + t + "\",\"expires_in\":7776000}";
    }

    private String keyList(Map<String, String> f) {
        if (!authorized(f)) return error(3, "invalid token");
        // Returns every key in one list and ignores paging parameters, whereas the public key-list
        // API pages its results.
        return "{\"list\":[" + String.join(",", keys.values()) + "]}";
    }

    private String unlock(Map<String, String> f) {
        if (!authorized(f)) return error(3, "invalid token");
        AtomicInteger n = unlocks.get(Integer.valueOf(f.getOrDefault("lockId", "0")));
        if (n == null) return error(4, "no such lock");
        // A remote unlock here only counts the call for a known lock and reports success; no lock
        // is reached.
        n.incrementAndGet();
        return "{\"errcode\":0,\"errmsg\":\"ok\"}";
    }

    private boolean authorized(Map<String, String> f) {
        return clientId.equals(f.get("clientId")) && tokens.contains(f.get("accessToken"));
    }

    private static String error(int code, String msg) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + msg + "\"}";
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        Map<String, String> f = new HashMap<>();
        for (String kv : bos.toString("UTF-8").split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return f;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    @Override public void close() { server.stop(0); }
}
