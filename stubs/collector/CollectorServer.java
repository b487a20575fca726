// Replacement for the SDK's collector server, which cannot be had here. It listens on loopback only,
// on the port given at start (0 takes a free one), and does the server's work for the SDK's calls:
// registerDevice gives each device id its own user id, the metadata calls merge their args into the
// device's record, events and campaign responses are kept, o/profile and campaigns/pull answer from
// the files given at start. A request without app_key is refused (403). Each request is logged to
// stdout as: method, path, decoded params.
// Run on its own: java collector.CollectorServer <port> <profiles.json> <campaigns.json>
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectorServer {
    private final HttpServer server;
    private final File profilesFile;
    private final File campaignsFile;
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    /** Each request as logged: method, path, decoded params. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Each device's metadata, merged from the args of its metadata calls. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> responses = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public CollectorServer(int port, File profilesFile, File campaignsFile) throws IOException {
        this.profilesFile = profilesFile;
        this.campaignsFile = campaignsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CollectorServer collector = new CollectorServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        collector.start();
        System.out.println("Collector listening on http://127.0.0.1:" + collector.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many requests, refused ones included, reached a path ending in pathEnd. */
    public int count(String pathEnd) {
        int n = 0;
        synchronized (log) {
            for (String line : log) {
                if (line.split(" ")[1].endsWith(pathEnd)) {
                    n++;
                }
            }
        }
        return n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String line = exchange.getRequestMethod() + " " + path + " " + params;
        log.add(line);
        System.out.println("[collector] " + line);

        int status = 200;
        String body;
        try {
            body = answer(path, params);
            if (body == null) {
                status = 403;
                body = "{\"result\":\"Failed\",\"reason\":\"no app_key\"}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"result\":\"Failed\",\"reason\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer's body, or null when the request has no app_key. */
    private String answer(String path, Map<String, String> params) throws Exception {
        String appKey = params.get("app_key");
        if (appKey == null || appKey.isEmpty() || "null".equals(appKey)) {
            return null;
        }
        JSONObject args = new JSONObject(params.containsKey("args") ? params.get("args") : "{}");
        String deviceId = params.containsKey("device_id") ? params.get("device_id") : args.optString("device_id");
        JSONObject success = new JSONObject().put("result", "Success");

        if (path.endsWith("/registerDevice")) {
            String userId = userIds.computeIfAbsent(deviceId, id -> UUID.randomUUID().toString());
            devices.putIfAbsent(deviceId, new JSONObject());
            return success.put("user_id", userId).toString();
        } else if (path.endsWith("/updateAppMetaData") || path.endsWith("/updateDeviceMetaData")) {
            JSONObject record = devices.computeIfAbsent(deviceId, id -> new JSONObject());
            synchronized (record) {
                for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    record.put(key, args.get(key));
                }
            }
            return success.toString();
        } else if (path.endsWith("/events")) {
            events.add(params);
            return success.toString();
        } else if (path.endsWith("/campaigns/bulkResponse")) {
            responses.add(params);
            return success.toString();
        } else if (path.endsWith("/o/profile")) {
            JSONArray found = new JSONArray();
            JSONArray profiles = readArray(profilesFile);
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getJSONObject(i).optString("did").equals(deviceId)) {
                    found.put(profiles.getJSONObject(i));
                }
            }
            return found.toString();
        } else if (path.endsWith("/campaigns/pull")) {
            String ruleId = args.optString("rule_id");
            JSONArray found = new JSONArray();
            JSONArray campaigns = readArray(campaignsFile);
            for (int i = 0; i < campaigns.length(); i++) {
                if (ruleId.isEmpty() || campaigns.getJSONObject(i).optString("campid").equals(ruleId)) {
                    found.put(campaigns.getJSONObject(i));
                }
            }
            return success.put("campaigns", found).toString();
        }
        throw new IllegalArgumentException("unknown path " + path);
    }

    private static JSONArray readArray(File file) throws Exception {
        if (file == null || !file.exists()) {
            return new JSONArray();
        }
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
