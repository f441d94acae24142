/*
 * Stand-in for the update manifest host, for tests: on 127.0.0.1 (port 0) it serves /latest.json
 * describing the release it holds (version, SHA-256 of the package) and the package at /torriria.apk.
 */
package stubs.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class UpdateHost implements AutoCloseable {
    private final HttpServer server;

    public UpdateHost(int versionCode, String versionName, byte[] apk) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        byte[] manifest = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                + "\",\"file\":\"/torriria.apk\",\"sha256\":\"" + sha + "\",\"notes\":[\"release "
                + versionName + "\"]}").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest.json", ex -> send(ex, manifest));
        server.createContext("/torriria.apk", ex -> send(ex, apk));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json";
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }
}
