/*
 * Stand-in for the open platform's upgrade server (outside), on 127.0.0.1 for ResponseService.host.
 * POST /<device>/getUpgradeInfo answers an upgrade with a package url until /<device>/upgradeSuccess
 * has been posted for the same device, then "no upgrade"; a token other than "token" is refused.
 * GET /package/<device> serves that device's package, computed from its name.
 */
package stubs.dfu;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class UpgradeServer {
    private static final int PACKAGE_SIZE = 700;
    private final HttpServer server;
    private final Set<String> upgraded = ConcurrentHashMap.newKeySet();
    public final Map<String, String> reportedFeatureValues = new ConcurrentHashMap<>();

    public UpgradeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static byte[] packageFor(String device) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] data = new byte[PACKAGE_SIZE];
            byte[] block = device.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i += block.length) {
                block = sha.digest(block);
                System.arraycopy(block, 0, data, i, Math.min(block.length, data.length - i));
            }
            return data;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/package/")) {
            body = packageFor(path.substring("/package/".length()));
        } else {
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            String[] parts = path.split("/");
            body = answer(parts[parts.length - 2], parts[parts.length - 1], form).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String type, String action, Map<String, String> form) {
        JsonObject reply = new JsonObject();
        if (!"token".equals(form.get("accessToken")) || form.get("clientId") == null) {
            reply.addProperty("errcode", 10004);
            reply.addProperty("errmsg", "invalid token");
            return reply.toString();
        }
        String featureValue = form.remove("featureValue");
        form.keySet().removeAll(java.util.Arrays.asList("clientId", "accessToken", "date"));
        String device = type + "-" + form.toString().replaceAll("[{} ]", "");
        reply.addProperty("errcode", 0);
        if ("upgradeSuccess".equals(action)) {
            upgraded.add(device);
            if (featureValue != null) {
                reportedFeatureValues.put(device, featureValue);
            }
        } else if (upgraded.contains(device)) {
            reply.addProperty("needUpgrade", 0);
        } else {
            JsonObject firmwarePackage = new JsonObject();
            firmwarePackage.addProperty("url", url() + "/package/" + device);
            reply.addProperty("needUpgrade", 1);
            reply.addProperty("firmwarePackage", firmwarePackage.toString());
        }
        return reply.toString();
    }
}
