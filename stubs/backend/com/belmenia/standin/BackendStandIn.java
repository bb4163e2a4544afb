// Stand-in for the SDK's HTTP back end, which can't be had here: a small in-memory server on
// 127.0.0.1 that serves the device, message, session and location paths the SDK builds, checks
// the Basic credentials split from the app key, and keeps what it is sent so a test can read it
// back. Messages enter it as the back end's operators would add them: through addMessage.
package com.belmenia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    public static final String PROJECT_ID = "100000000001";

    private static final Pattern DEVICE_PATH = Pattern.compile("/v6/devices/([^/]+?)(\\.json|/(.*))");

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final JSONObject body;

        Received(String method, String path, JSONObject body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static BackendStandIn running;

    private final HttpServer server;
    private String credentials;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JSONObject>> messages = new HashMap<>();
    private final Set<String> shownInApp = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Starts the server once and empties it; requests must carry the credentials of appKey.
     */
    public static synchronized BackendStandIn start(String appKey) throws IOException {
        if (running == null) {
            running = new BackendStandIn();
        }
        synchronized (running) {
            running.credentials = "Basic " + Base64.getEncoder().encodeToString(
                    (appKey.substring(0, 12) + ":" + appKey.substring(12)).getBytes(StandardCharsets.UTF_8));
            running.received.clear();
            running.devices.clear();
            running.messages.clear();
            running.shownInApp.clear();
            running.files.clear();
        }
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------------------------------
    // What operators and tests call
    // ---------------------------------------------------------------------------------------

    public synchronized JSONObject device(String id) {
        return devices.get(id);
    }

    public synchronized void removeDevice(String id) {
        devices.remove(id);
    }

    /**
     * Adds a message for a device, completed with the fields the back end always sends.
     */
    public synchronized void addMessage(String deviceId, JSONObject message) throws JSONException {
        if (!message.has("custom")) {
            message.put("custom", new JSONObject());
        }
        if (!message.has("is_read")) {
            message.put("is_read", false);
        }
        if (!message.has("created_at")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            message.put("created_at", format.format(new Date()));
        }
        messagesOf(deviceId).put(message.getString("id"), message);
    }

    public synchronized JSONObject message(String deviceId, String messageId) {
        return messagesOf(deviceId).get(messageId);
    }

    /** Serves bytes at a path without credentials, as a content host would serve an image. */
    public synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** The requests received whose method matches and whose path ends with the suffix. */
    public synchronized List<Received> received(String method, String pathSuffix) {
        List<Received> found = new ArrayList<>();
        for (Received request : received) {
            if (request.method.equals(method) && request.path.endsWith(pathSuffix)) {
                found.add(request);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                received.add(new Received(method, path, json));
                if (files.containsKey(path) && method.equals("GET")) {
                    respond(exchange, 200, "application/octet-stream", files.get(path));
                } else if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    respondJson(exchange, 401, error("Unauthorized"));
                } else {
                    route(exchange, method, path, json);
                }
            }
        } catch (JSONException e) {
            respond(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, JSONObject body)
            throws IOException, JSONException {
        if (path.equals("/v6/devices.json") && method.equals("POST")) {
            JSONObject device = new JSONObject();
            device.put("id", UUID.randomUUID().toString().replace("-", ""));
            merge(device, body.getJSONObject("device"));
            devices.put(device.getString("id"), device);
            respondDevice(exchange, device);
            return;
        }
        Matcher matcher = DEVICE_PATH.matcher(path);
        if (!matcher.matches() || !devices.containsKey(matcher.group(1))) {
            respondJson(exchange, 404, error("Not found"));
            return;
        }
        String deviceId = matcher.group(1);
        JSONObject device = devices.get(deviceId);
        String rest = matcher.group(3) == null ? "" : matcher.group(3);
        String[] parts = rest.split("/");
        Map<String, JSONObject> own = messagesOf(deviceId);
        String request = method + " " + rest;

        if (request.equals("GET ")) {
            respondDevice(exchange, device);
        } else if (request.equals("PUT ")) {
            merge(device, body.getJSONObject("device"));
            respondDevice(exchange, device);
        } else if (request.equals("GET messages.json")) {
            JSONArray list = new JSONArray();
            for (JSONObject message : own.values()) {
                list.put(message);
            }
            respondJson(exchange, 200, withUnreadCount(deviceId, new JSONObject().put("messages", list)));
        } else if (request.equals("GET messages/unread_count.json")) {
            respondJson(exchange, 200, withUnreadCount(deviceId, new JSONObject()));
        } else if (request.equals("GET messages/in_app_message.json")) {
            JSONObject newest = null;
            for (JSONObject message : own.values()) {
                if (!message.getBoolean("is_read") && !shownInApp.contains(deviceId + "/" + message.getString("id"))) {
                    newest = message;
                }
            }
            if (newest != null) {
                shownInApp.add(deviceId + "/" + newest.getString("id"));
            }
            respondJson(exchange, 200, withUnreadCount(deviceId,
                    new JSONObject().put("message", newest == null ? JSONObject.NULL : newest)));
        } else if (request.equals("POST messages/mark_as_read.json")) {
            JSONArray ids = body.optJSONArray("message_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (own.containsKey(ids.getString(i))) {
                    own.get(ids.getString(i)).put("is_read", true);
                }
            }
            respondJson(exchange, 200, withUnreadCount(deviceId, new JSONObject()));
        } else if (parts.length == 3 && parts[0].equals("messages") && parts[2].equals("mark_as_read.json")
                && method.equals("POST") && own.containsKey(parts[1])) {
            own.get(parts[1]).put("is_read", true);
            respondJson(exchange, 200, withUnreadCount(deviceId, new JSONObject()));
        } else if (parts.length == 2 && parts[0].equals("messages") && parts[1].endsWith(".json")
                && own.containsKey(parts[1].substring(0, parts[1].length() - 5))) {
            String messageId = parts[1].substring(0, parts[1].length() - 5);
            if (method.equals("DELETE")) {
                own.remove(messageId);
                respondJson(exchange, 200, withUnreadCount(deviceId, new JSONObject()));
            } else {
                respondJson(exchange, 200, new JSONObject().put("message", own.get(messageId)));
            }
        } else if (parts.length == 2 && parts[0].equals("messages") && parts[1].endsWith(".html")
                && method.equals("GET") && own.containsKey(parts[1].substring(0, parts[1].length() - 5))) {
            JSONObject message = own.get(parts[1].substring(0, parts[1].length() - 5));
            String page = "<html><head><title>" + message.optString("title") + "</title></head><body><h1>"
                    + message.optString("title") + "</h1><p>" + message.optString("text") + "</p></body></html>";
            exchange.getResponseHeaders().add("X-CARNIVAL-UNREAD-COUNT", String.valueOf(unreadCount(deviceId)));
            respond(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 3 && parts[0].equals("notifications") && parts[2].equals("message.json")
                && method.equals("GET")) {
            for (JSONObject message : own.values()) {
                JSONArray notifications = message.optJSONArray("notifications");
                for (int i = 0; notifications != null && i < notifications.length(); i++) {
                    if (parts[1].equals(notifications.getJSONObject(i).optString("id"))) {
                        respondJson(exchange, 200, withUnreadCount(deviceId, new JSONObject().put("message", message)));
                        return;
                    }
                }
            }
            respondJson(exchange, 404, error("Not found"));
        } else if (request.equals("POST sessions.json") || request.equals("POST locations.json")) {
            respondJson(exchange, 200, new JSONObject());
        } else {
            respondJson(exchange, 404, error("Not found"));
        }
    }

    /**
     * Fields that are sent replace the stored ones, except that tags are added to the stored
     * tags and custom attributes are merged by key, an attribute with a null value removing it.
     */
    private static void merge(JSONObject device, JSONObject sent) throws JSONException {
        Iterator<String> keys = sent.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("id")) {
                continue;
            }
            if (key.equals("tags") && device.has("tags")) {
                JSONArray tags = device.getJSONArray("tags");
                Set<String> known = new HashSet<>();
                for (int i = 0; i < tags.length(); i++) {
                    known.add(tags.getString(i));
                }
                JSONArray sentTags = sent.getJSONArray("tags");
                for (int i = 0; i < sentTags.length(); i++) {
                    if (known.add(sentTags.getString(i))) {
                        tags.put(sentTags.getString(i));
                    }
                }
            } else if (key.equals("custom")) {
                JSONObject custom = device.optJSONObject("custom") != null ? device.getJSONObject("custom") : new JSONObject();
                JSONObject sentCustom = sent.getJSONObject("custom");
                Iterator<String> names = sentCustom.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject attribute = sentCustom.optJSONObject(name);
                    if (attribute == null || attribute.isNull("value")) {
                        custom.remove(name);
                    } else {
                        custom.put(name, attribute);
                    }
                }
                device.put("custom", custom);
            } else {
                device.put(key, sent.get(key));
            }
        }
    }

    private LinkedHashMap<String, JSONObject> messagesOf(String deviceId) {
        if (!messages.containsKey(deviceId)) {
            messages.put(deviceId, new LinkedHashMap<String, JSONObject>());
        }
        return messages.get(deviceId);
    }

    private int unreadCount(String deviceId) throws JSONException {
        int count = 0;
        for (JSONObject message : messagesOf(deviceId).values()) {
            if (!message.getBoolean("is_read")) {
                count++;
            }
        }
        return count;
    }

    private JSONObject withUnreadCount(String deviceId, JSONObject reply) throws JSONException {
        return reply.put("unread_count", unreadCount(deviceId));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private void respondDevice(HttpExchange exchange, JSONObject device) throws IOException, JSONException {
        exchange.getResponseHeaders().add("X-CARNIVAL-GOOGLE-PROJECT-ID", PROJECT_ID);
        respondJson(exchange, 200, new JSONObject().put("device", device));
    }

    private static void respondJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        respond(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
