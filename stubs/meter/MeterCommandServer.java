/*
 * Stand-in for the meters' command server (outside server), on 127.0.0.1 at a free port. It
 * answers the form posts of ElectricMeterApi and WaterMeterCommand: for each operation it runs the
 * steps GET_RANDOM_KEY, then GET_DEVICE_INFO_NODE_ID and BIND for a bind, the five
 * GET_DEVICE_INFO_* steps for device info, or one step named after the operation with the request's
 * own arguments. Each step's command is computed from the request and signed with the meter's
 * random key (MeterStandIn.sign); the meter's answer to the previous step is checked, explained
 * where it is device info, and a refusal is passed on as a failure with the meter's code. Wrong
 * credentials are refused, and so is an opening request that carries meter answers. A path with
 * "water" in it answers waterMeterId, any other electricMeterId.
 */
package stubs.meter;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MeterCommandServer {
    private static final List<String> COMMON = Arrays.asList("date", "clientId", "accessToken", "mac", "command",
            "commandUsage", "randomResponse", "executeResponse");
    private static final List<String> DEVICE_INFO = Arrays.asList("GET_DEVICE_INFO_NODE_ID", "GET_DEVICE_INFO_OPERATOR",
            "GET_DEVICE_INFO_CARD_IMSI", "GET_DEVICE_INFO_CARD_RSSI", "GET_DEVICE_INFO_CARD_NUMBER");

    private final String clientId;
    private final String accessToken;
    private final HttpServer server;
    private final Map<String, Integer> meterIds = new ConcurrentHashMap<>();
    private final Map<String, String> lastValues = new ConcurrentHashMap<>();

    public MeterCommandServer(String clientId, String accessToken) throws IOException {
        this.clientId = clientId;
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The id given to the meter with this MAC when it was bound, or null.
     */
    public Integer meterId(String mac) {
        return meterIds.get(mac);
    }

    /**
     * The values the meter with this MAC gave in its last finished operation, comma separated.
     */
    public String lastValues(String mac) {
        return lastValues.get(mac);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        byte[] reply = answer(form, exchange.getRequestURI().getPath().contains("water") ? "waterMeterId" : "electricMeterId")
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JsonObject answer(Map<String, String> form, String idKey) {
        if (!clientId.equals(form.get("clientId")) || !accessToken.equals(form.get("accessToken"))) {
            return fail(10003, "invalid token", "clientId or accessToken is wrong");
        }
        String mac = form.get("mac");
        String usage = form.get("commandUsage");
        String command = form.get("command");
        List<String> steps = usage.equals("BATCH_BIND") ? Arrays.asList("GET_DEVICE_INFO_NODE_ID", "BIND")
                : usage.equals("GET_DEVICE_INFO") ? DEVICE_INFO : Collections.singletonList(usage);
        JsonObject result = new JsonObject();
        result.addProperty("errcode", 0);
        if (command.equals("GET_RANDOM_KEY")) {
            if (form.containsKey("randomResponse") || form.containsKey("executeResponse")) {
                return fail(5, "stale answers", "a new operation carries meter answers of an earlier one");
            }
            return step(result, "GET_RANDOM_KEY", steps.get(0), usage);
        }
        String random = meterLine(form.get("randomResponse"));
        String[] key = random == null ? new String[0] : random.split(",");
        if (key.length != 3 || !key[1].equals("OK")) {
            return fail(2, "no random key", "the meter's answer to GET_RANDOM_KEY is missing");
        }
        int index = command.equals("FINISH") ? steps.size() : steps.indexOf(command);
        if (index < 0) {
            return fail(3, "unknown command", command + " is no step of " + usage);
        }
        if (index > 0) {
            String previous = steps.get(index - 1);
            String answer = meterLine(form.get("executeResponse"));
            String[] values = answer == null ? new String[]{""} : answer.split(",");
            if (!values[0].equals(previous)) {
                return fail(4, "no answer", "the meter did not answer " + previous);
            }
            if (values[1].equals("ERR")) {
                return fail(Integer.parseInt(values[2]), values[3], previous + " refused: " + values[3]);
            }
            String value = values.length > 2 ? values[2] : null;
            if (DEVICE_INFO.contains(previous)) {
                explain(result, previous, value);
            }
            if (index == steps.size()) {
                lastValues.put(mac, String.join(",", Arrays.copyOfRange(values, 2, values.length)));
                if (previous.equals("BIND")) {
                    result.addProperty(idKey, meterIds.computeIfAbsent(mac, m -> meterIds.size() + 1));
                    result.addProperty("featureValue", value);
                } else if (previous.equals("QUERY_FEATURE_VALUE")) {
                    result.addProperty("featureValue", value);
                }
                result.addProperty("finish", true);
                return result;
            }
        }
        List<String> args = new ArrayList<>();
        args.add(command);
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (index == steps.size() - 1 && !COMMON.contains(e.getKey())) {
                args.add(e.getKey() + "=" + e.getValue());
            }
        }
        String line = String.join(",", args);
        line = line + "," + MeterStandIn.sign(key[2], line);
        return step(result, line, index + 1 < steps.size() ? steps.get(index + 1) : "FINISH", usage);
    }

    private static JsonObject step(JsonObject result, String line, String next, String usage) {
        StringBuilder hex = new StringBuilder();
        for (byte b : (line + "\r\n").getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        result.addProperty("commandStr", hex.toString());
        result.addProperty("nextCommand", next);
        result.addProperty("nextCommandUsage", usage);
        return result;
    }

    private static void explain(JsonObject result, String step, String value) {
        result.addProperty("explainCommand", step);
        switch (step) {
            case "GET_DEVICE_INFO_NODE_ID":
                result.addProperty("catOneNodeId", value);
                break;
            case "GET_DEVICE_INFO_OPERATOR":
                result.addProperty("catOneOperator", value);
                break;
            case "GET_DEVICE_INFO_CARD_IMSI":
                result.addProperty("catOneImsi", value);
                break;
            case "GET_DEVICE_INFO_CARD_RSSI":
                result.addProperty("catOneRssi", Integer.parseInt(value));
                break;
            default:
                result.addProperty("catOneCardNumber", value);
                break;
        }
    }

    /**
     * The meter's answer as the client relays it: hex of the line, then 0D0A.
     */
    private static String meterLine(String hex) {
        if (hex == null || !hex.endsWith("0D0A")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2 - 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static JsonObject fail(int code, String message, String detail) {
        JsonObject result = new JsonObject();
        result.addProperty("errcode", code);
        result.addProperty("errmsg", message);
        result.addProperty("meterCode", code);
        result.addProperty("meterMsgEn", message);
        result.addProperty("meterDetailInfo", detail);
        return result;
    }
}
