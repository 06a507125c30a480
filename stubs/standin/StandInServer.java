// Stand-in for the app's server, used by the tests and the local start. The real server commands
// customers' input/output controllers and can't be had here, so this plain stand-in answers the
// paths that Network/HTTPClient builds, from in-memory state seeded from standin/seed.json, and
// changes that state as the requests imply. It is not a rebuild of the real server.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP server on 127.0.0.1 (free port) that plays the app's backend. All replies are built
 * from the state below; business errors are HTTP 200 replies with {"success": "false", ...} as
 * the app's callers expect, a missing or dead access token is 401 {}, an unknown path is 404.
 *
 * State (all values are Strings, lists and maps, so tests can read and change them):
 * users (id, name, email, pin, notifications, fcmToken, pending, resetRequested, portalAccess),
 * devices (id, deviceID, uuid, deviceName, type, online, firmware, latestFirmware, host, deviceDetails and
 * deviceExtraDetails as nested maps, events, inputRules, scheduledActions, camects,
 * camectRelationships, virtualRelationships, threshold, notification, count), relationships
 * (userId, deviceId, role) and reminders (id, userId, deviceId, active, time, days).
 */
public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] OUTPUT_PINS = {"5", "6", "13", "19"};
    private static final String[] PIN_KEYS = {"5", "6", "13", "19", "21", "20", "16", "12", "4", "3", "2", "1"};

    private final List<Map<String, Object>> users = new ArrayList<>();
    private final List<Map<String, Object>> devices = new ArrayList<>();
    private final List<Map<String, Object>> relationships = new ArrayList<>();
    private final List<Map<String, Object>> reminders = new ArrayList<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();  // token -> user id
    private final Map<String, String> refreshTokens = new LinkedHashMap<>(); // token -> user id
    private final List<String> requestLog = new ArrayList<>();
    private final List<String> overrides = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private int nextId = 100; // new users, reminders and Camect ids; seeded ids stay below it
    private boolean refuseAll; // refuseAllTokens()

    private HttpServer http;
    private ExecutorService pool;

    // ===================================== public surface ========================================

    /** Loads the seed from the class path resource standin/seed.json and starts the server. */
    public static StandInServer start() {
        StandInServer s = new StandInServer();
        s.loadSeed();
        s.defineRoutes();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not bind", e);
        }
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live, mutable user map (case-insensitive email), or null. */
    public synchronized Map<String, Object> user(String email) {
        return userByEmail(email);
    }

    /** The live, mutable device map (by uuid/code), or null. deviceDetails is a nested map. */
    public synchronized Map<String, Object> device(String uuid) {
        return deviceByCode(uuid);
    }

    /** The live relationship map (userId, deviceId, role) of a user and a device, or null. */
    public synchronized Map<String, Object> relationship(String email, String uuid) {
        Map<String, Object> u = userByEmail(email);
        Map<String, Object> d = deviceByCode(uuid);
        return u == null || d == null ? null : rel(s(u.get("id")), s(d.get("id")));
    }

    /** "METHOD /path" of every request so far, in order; POST/PUT add " " + body when it is not empty. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /** The action ids received by overrideActionReminders, in order. */
    public synchronized List<String> overrides() {
        return new ArrayList<>(overrides);
    }

    /** Every access token issued so far stops working (refresh tokens stay valid). */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    /** The sessions are revoked: access and refresh tokens all stop working. */
    public synchronized void revokeSessions() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    /** From now on every path that needs a token answers 401, even with one just refreshed. */
    public synchronized void refuseAllTokens() {
        refuseAll = true;
    }

    // ===================================== HTTP plumbing =========================================

    private interface Action {
        Object run(Req r);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Action action;

        Route(String method, String template, boolean open, Action action) {
            StringBuilder re = new StringBuilder();
            String[] parts = template.split("\\{\\}", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) re.append("([^/]+)");
                if (!parts[i].isEmpty()) re.append(Pattern.quote(parts[i]));
            }
            this.method = method;
            this.pattern = Pattern.compile(re.toString());
            this.open = open;
            this.action = action;
        }
    }

    private static final class Req {
        final String[] g;      // decoded path parameters
        final JsonObject body; // {} when there is none
        final String userId;   // owner of the access token, null on open paths
        final String auth;     // raw Authorization header

        Req(String[] g, JsonObject body, String userId, String auth) {
            this.g = g;
            this.body = body;
            this.userId = userId;
            this.auth = auth;
        }

        String b(String key) {
            JsonElement e = body.get(key);
            if (e == null || e.isJsonNull()) return "";
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    private static final class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private void open(String method, String path, Action a) {
        routes.add(new Route(method, path, true, a));
    }

    private void on(String method, String path, Action a) {
        routes.add(new Route(method, path, false, a));
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String out;
        try {
            String method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                boolean withBody = ("POST".equals(method) || "PUT".equals(method)) && !body.isEmpty();
                requestLog.add(method + " " + raw + (query == null ? "" : "?" + query) + (withBody ? " " + body : ""));
                Reply r = dispatch(method, raw, body, auth);
                code = r.code;
                out = GSON.toJson(r.body);
            }
        } catch (RuntimeException e) {
            code = 500;
            out = GSON.toJson(map("error", String.valueOf(e)));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Reply dispatch(String method, String rawPath, String body, String auth) {
        String path = rawPath.length() > 1 && rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
        for (Route rt : routes) {
            if (!rt.method.equals(method)) continue;
            Matcher m = rt.pattern.matcher(path);
            if (!m.matches()) continue;
            String uid = null;
            if (!rt.open) {
                uid = auth == null ? null : accessTokens.get(auth);
                if (uid == null || refuseAll) return new Reply(401, new LinkedHashMap<String, Object>());
            }
            String[] g = new String[m.groupCount()];
            for (int i = 0; i < g.length; i++) g[i] = decode(m.group(i + 1));
            JsonElement parsed = body.trim().isEmpty() ? null : GSON.fromJson(body, JsonElement.class);
            JsonObject json = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            Object res = rt.action.run(new Req(g, json, uid, auth));
            return res instanceof Reply ? (Reply) res : new Reply(200, res);
        }
        return new Reply(404, map("error", "No such path: " + method + " " + rawPath));
    }

    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return segment;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    // ======================================== routes =============================================

    private void defineRoutes() {
        // Account (no token needed, except the refresh which carries the refresh token)
        open("POST", "/api/v1.2/token", this::login);
        open("POST", "/api/v1.2/users", this::addNewUser);
        open("POST", "/api/v2.0/checkEmail", this::checkEmail);
        open("POST", "/api/v1.1/resetPin", this::resetPin);
        open("GET", "/api/v2.0/refreshToken", this::refreshToken);
        on("POST", "/api/v1.0/changePin", this::changePin);
        on("POST", "/api/v2.0/userNotifications", this::userNotifications);
        // Devices
        on("GET", "/api/v1.1/devices/{}/all", this::usersDevices);
        on("GET", "/api/v1.2/device/{}/{}", this::singleDevice);
        on("GET", "/api/v1.0/device/{}", this::checkDeviceExists);
        on("PUT", "/api/v1.0/device/{}", this::updateDeviceDetails);
        on("PUT", "/api/v2.0/updateDeviceExtras/{}", this::updateDeviceExtras);
        on("PUT", "/api/v2.0/changeDeviceName/{}/{}", this::changeDeviceName);
        on("POST", "/api/v1.0/relationship", this::addDevice);
        on("GET", "/api/v1.0/leaveDevice/{}/{}", this::leaveDevice);
        on("GET", "/socketio/upgradeFirmware/{}", this::upgradeFirmware);
        // Switching and pulsing
        on("POST", "/socketio/deviceState", this::switchPin);
        on("POST", "/api/v2.0/virtual/deviceState", this::switchPin);
        on("POST", "/socketio/virtualDeviceState", r -> r.body.has("pulseTime") ? pulse(r) : switchPin(r));
        on("POST", "/socketio/pulse", this::pulse);
        // Users of a device
        on("GET", "/api/v1.0/users/{}", this::devicesUsers);
        on("POST", "/api/v1.2/inviteUser", this::inviteUser);
        on("GET", "/api/v1.2/removeUser/{}/{}/{}/{}", this::removeUser);
        // Reminders, events, scheduled actions
        on("GET", "/api/v1.2/reminders/{}/{}", this::getReminders);
        on("POST", "/api/v1.2/reminders", this::createReminders);
        on("PUT", "/api/v1.2/reminders/{}/{}", this::updateReminder);
        on("GET", "/api/v1.2/events/{}/app", this::eventsLog);
        on("GET", "/api/v2.0/actionReminders/{}", this::getScheduledActions);
        on("POST", "/api/v2.0/actionReminders", this::postScheduledActions);
        on("PUT", "/api/v2.0/overrideActionReminders/{}", this::overrideScheduledAction);
        // Input rules
        on("GET", "/socketio/getInputRules/{}", this::getInputRules);
        on("GET", "/api/v2.0/virtual/listInputRules/{}", this::getInputRules);
        on("POST", "/socketio/setInputRule", this::setInputRule);
        on("POST", "/api/v2.0/virtual/setInputRule", this::setInputRule);
        // Sigfox / virtual inputs
        on("POST", "/api/v2.0/addSigfoxRelationship", this::addSigfoxRelationship);
        on("GET", "/api/v2.0/virtual/relationships/{}", this::virtualRelationships);
        on("GET", "/api/v2.0/virtual/deleteRelationship/{}/{}", this::deleteVirtualRelationship);
        // Camect
        on("GET", "/socketio/getCamects/{}", this::getCamects);
        on("POST", "/socketio/addCamect", this::addCamect);
        on("POST", "/socketio/updateCamect", this::updateCamect);
        on("GET", "/socketio/deleteCamect/{}/{}", this::deleteCamect);
        on("GET", "/socketio/getCamectRelationships/{}", this::camectRelationships);
        on("GET", "/socketio/getCamectCameras/{}/{}", this::camectCameras);
        on("POST", "/socketio/updateCamectRelationship", this::updateCamectRelationship);
        // People counter
        on("GET", "/socketio/peoplecounter/count/{}", this::peopleCount);
        on("GET", "/socketio/peoplecounter/reset/{}", this::resetPeopleCount);
        on("POST", "/socketio/peoplecounter/thresholds", this::peopleThresholds);
    }

    // ======================================== account ============================================

    private Object login(Req r) {
        Map<String, Object> u = userByEmail(r.b("email"));
        if (u == null || isTrue(u.get("pending")) || !s(u.get("pin")).equals(r.b("pin"))) {
            return map("success", "false", "msg", "Incorrect email or PIN");
        }
        u.put("fcmToken", r.b("token"));
        String id = s(u.get("id"));
        String access = "acc-" + UUID.randomUUID();
        String refresh = "ref-" + UUID.randomUUID();
        accessTokens.put(access, id);
        refreshTokens.put(refresh, id);
        return map("success", "true", "msg", "Login successful", "id", id, "token", access,
                "refreshToken", refresh, "client", "client-" + id, "portalAccess", s(u.get("portalAccess")),
                "notifications", s(u.get("notifications")));
    }

    private Object refreshToken(Req r) {
        String id = r.auth == null ? null : refreshTokens.get(r.auth);
        if (id == null) return new Reply(401, new LinkedHashMap<String, Object>());
        String access = "acc-" + UUID.randomUUID();
        accessTokens.put(access, id);
        return map("token", access);
    }

    private Object addNewUser(Req r) {
        String email = r.b("email").trim();
        Map<String, Object> u = userByEmail(email);
        if (u != null && !isTrue(u.get("pending"))) return map("success", "false", "msg", "Email already in use");
        if (u == null) {
            u = map("id", String.valueOf(nextId++), "email", email, "notifications", "yes", "fcmToken", "",
                    "resetRequested", "false");
            users.add(u);
        }
        u.put("name", r.b("name"));
        u.put("pin", r.b("pin"));
        if (isTrue(u.get("pending"))) { // an invited user signing up accepts the invitations
            for (Map<String, Object> rel : relationships) {
                Map<String, Object> d = s(rel.get("userId")).equals(s(u.get("id"))) ? deviceById(s(rel.get("deviceId"))) : null;
                if (d != null) event(d, r.b("name"), "accepted invite", "accepted", "User", "unknown");
            }
        }
        u.put("pending", "false");
        return map("success", "true", "msg", "User created", "id", s(u.get("id")));
    }

    private Object checkEmail(Req r) {
        Map<String, Object> u = userByEmail(r.b("email"));
        boolean known = u != null && !isTrue(u.get("pending"));
        return map("data", map("msg", known ? "Email already registered" : "Email available"));
    }

    private Object resetPin(Req r) {
        Map<String, Object> u = userByEmail(r.b("email"));
        if (u != null) u.put("resetRequested", "true");
        return map("success", "true", "msg", "If that email is registered, a PIN reset email has been sent");
    }

    private Object changePin(Req r) {
        Map<String, Object> u = userById(r.b("userID"));
        if (u == null) return map("data", map("success", "false", "msg", "User not found"));
        if (!s(u.get("pin")).equals(r.b("oldPin"))) {
            return map("data", map("success", "false", "msg", "Your current PIN is incorrect"));
        }
        u.put("pin", r.b("pin"));
        return map("data", map("success", "true", "msg", "PIN changed successfully"));
    }

    private Object userNotifications(Req r) {
        Map<String, Object> u = userById(r.b("userID"));
        if (u == null) return fail("User not found");
        u.put("notifications", r.b("notifications"));
        return map("success", "true", "msg", "Notifications updated");
    }

    // ======================================== devices ============================================

    private Object usersDevices(Req r) {
        List<Object> list = new ArrayList<>();
        String uid = normId(r.g[0]);
        for (Map<String, Object> rel : relationships) {
            if (!s(rel.get("userId")).equals(uid)) continue;
            Map<String, Object> d = deviceById(s(rel.get("deviceId")));
            if (d != null) list.add(deviceView(d, s(rel.get("role"))));
        }
        return map("data", list);
    }

    private Object singleDevice(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return map("data", new LinkedHashMap<String, Object>());
        Map<String, Object> rel = rel(normId(r.g[1]), s(d.get("id")));
        return map("data", map("device", deviceView(d, rel == null ? "user" : s(rel.get("role")))));
    }

    private Object checkDeviceExists(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return map("data", new LinkedHashMap<String, Object>());
        return map("data", map("device", deviceView(d, "")));
    }

    private Object updateDeviceDetails(Req r) {
        Map<String, Object> d = deviceById(r.g[0]);
        if (d == null) return fail("Device not found");
        Map<String, Object> details = asMap(parse(r.b("deviceDetails")));
        for (String pin : PIN_KEYS) if (details.get(pin) instanceof Map) fillPin(asMap(details.get(pin)));
        if (!details.containsKey("polarity")) details.put("polarity", s(details(d).get("polarity")));
        d.put("deviceDetails", details);
        return map("success", "true", "msg", "Device details updated");
    }

    private Object updateDeviceExtras(Req r) {
        Map<String, Object> d = deviceById(r.g[0]);
        if (d == null) return fail("Device not found");
        d.put("deviceExtraDetails", asMap(parse(r.b("deviceExtraDetails"))));
        return map("success", "true", "msg", "Device extras updated");
    }

    /** HTTPClient sends /{deviceID}/{uuid}; DeviceListFragment passes (id, userID): both are accepted. */
    private Object changeDeviceName(Req r) {
        Map<String, Object> d = deviceByCode(r.g[1]);
        if (d == null) d = deviceById(r.g[0]);
        if (d == null) return fail("Device not found");
        d.put("deviceName", r.b("deviceName"));
        return map("success", "true", "msg", "Device renamed");
    }

    private Object addDevice(Req r) {
        Map<String, Object> d = deviceById(r.b("deviceID"));
        if (d == null) d = deviceByCode(r.b("deviceID"));
        Map<String, Object> u = userById(r.b("userID"));
        if (d == null || u == null) return fail(d == null ? "Device not found" : "User not found");
        String did = s(d.get("id"));
        if (rel(s(u.get("id")), did) != null) return fail("Device already added");
        boolean first = true;
        for (Map<String, Object> rel : relationships) if (s(rel.get("deviceId")).equals(did)) first = false;
        relationships.add(map("userId", s(u.get("id")), "deviceId", did, "role", first ? "admin" : "user"));
        if (!r.b("deviceName").trim().isEmpty()) d.put("deviceName", r.b("deviceName").trim());
        event(d, s(u.get("name")), "added the device", "added", "User", "unknown");
        return map("success", "true", "msg", "Device added");
    }

    /** HTTPClient sends /{userID}/{uuid}; DeviceListFragment passes (id, userID): both are accepted. */
    private Object leaveDevice(Req r) {
        Map<String, Object> d = deviceByCode(r.g[1]);
        String uid = d != null ? normId(r.g[0]) : normId(r.g[1]);
        if (d == null) d = deviceById(r.g[0]);
        if (d == null) return fail("Device not found");
        Map<String, Object> rel = rel(uid, s(d.get("id")));
        if (rel == null) return fail("Not a user of this device");
        relationships.remove(rel);
        Map<String, Object> u = userById(uid);
        event(d, u == null ? "unknown" : s(u.get("name")), "left the device", "left", "User", "unknown");
        return map("success", "true", "msg", "Device removed from your account");
    }

    private Object upgradeFirmware(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return fail("Device not found");
        d.put("firmware", s(d.get("latestFirmware")));
        return map("success", "true", "msg", "Firmware update started");
    }

    private Map<String, Object> deviceView(Map<String, Object> d, String role) {
        return map("id", s(d.get("id")), "deviceID", s(d.get("deviceID")), "uuid", s(d.get("uuid")),
                "key", s(d.get("uuid")), "deviceName", s(d.get("deviceName")), "role", role,
                "online", s(d.get("online")), "type", s(d.get("type")), "firmware", s(d.get("firmware")),
                "latestFirmware", s(d.get("latestFirmware")), "host", s(d.get("host")),
                "deviceDetails", GSON.toJson(details(d)), "deviceExtraDetails", GSON.toJson(extras(d)));
    }

    // ================================== switching and pulsing ====================================

    /** state true -> pinState "1"; pin -1 with allPins "all" sets every latch pin. */
    private Object switchPin(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        if ("NO".equals(d.get("online"))) return fail("Device is offline");
        String state = Boolean.parseBoolean(r.b("state")) ? "1" : "0";
        Map<String, Object> details = details(d);
        boolean armed = "1".equals(s(details.get("polarity"))) == "0".equals(state);
        String word = armed ? "Armed" : "Disarmed";
        String who = actorName(r);
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        if ("all".equals(r.b("allPins")) || "-1".equals(r.b("pin"))) {
            for (String pin : OUTPUT_PINS) {
                Map<String, Object> p = asMap(details.get(pin));
                if (p != null && s(p.get("type")).endsWith("LATCH")) {
                    p.put("pinState", state);
                    p.put("lastSwitchTime", now);
                }
            }
            event(d, who, "All outputs " + word, word, "Output", "unknown");
            return map("success", "true", "msg", "All outputs " + word.toLowerCase(Locale.ROOT));
        }
        Map<String, Object> p = asMap(details.get(r.b("pin")));
        if (p == null || !s(p.get("type")).endsWith("LATCH")) return fail("Pin " + r.b("pin") + " is not a latch output");
        p.put("pinState", state);
        p.put("lastSwitchTime", now);
        event(d, who, s(p.get("pinName")) + " " + word, word, "Output", "unknown");
        return map("success", "true", "msg", s(p.get("pinName")) + " " + word.toLowerCase(Locale.ROOT));
    }

    private Object pulse(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        if ("NO".equals(d.get("online"))) return fail("Device is offline");
        Map<String, Object> p = asMap(details(d).get(r.b("pin")));
        if (p == null || !s(p.get("type")).endsWith("PULSE")) return fail("Pin " + r.b("pin") + " is not a pulse output");
        p.put("lastSwitchTime", String.valueOf(System.currentTimeMillis() / 1000));
        event(d, actorName(r), s(p.get("pinName")) + " Pulsed", "pulsed", "Output", "unknown");
        return map("success", "true", "msg", s(p.get("pinName")) + " pulsed");
    }

    private String actorName(Req r) {
        Map<String, Object> u = userById(r.b("user"));
        if (u == null) u = userById(r.userId);
        return u == null ? "unknown" : s(u.get("name"));
    }

    // ==================================== users of a device ======================================

    private Object devicesUsers(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        List<Object> list = new ArrayList<>();
        if (d != null) {
            for (Map<String, Object> rel : relationships) {
                if (!s(rel.get("deviceId")).equals(s(d.get("id")))) continue;
                Map<String, Object> u = userById(s(rel.get("userId")));
                if (u != null) list.add(map("id", s(u.get("id")), "name", s(u.get("name")),
                        "email", s(u.get("email")), "role", s(rel.get("role"))));
            }
        }
        return map("data", list);
    }

    private Object inviteUser(Req r) {
        Map<String, Object> d = deviceByCode(r.b("deviceID"));
        if (d == null) d = deviceById(r.b("deviceID"));
        String email = r.b("email").trim();
        if (d == null) return fail("Device not found");
        if (email.isEmpty()) return fail("Email is required");
        Map<String, Object> u = userByEmail(email);
        if (u == null) {
            u = map("id", String.valueOf(nextId++), "name", email, "email", email, "pin", "",
                    "notifications", "yes", "fcmToken", "", "pending", "true", "resetRequested", "false");
            users.add(u);
        }
        if (rel(s(u.get("id")), s(d.get("id"))) != null) return fail("User already added");
        String role = r.b("role").isEmpty() ? "user" : r.b("role");
        relationships.add(map("userId", s(u.get("id")), "deviceId", s(d.get("id")), "role", role));
        Map<String, Object> inviter = userById(r.b("userID"));
        if (inviter == null) inviter = userById(r.userId);
        event(d, inviter == null ? "unknown" : s(inviter.get("name")), "invited " + email, "invited", "User", s(u.get("name")));
        return map("success", "true", "msg", "User invited");
    }

    /** /removeUser/{deviceUUID}/{userID}/{email}/{userToDelete} */
    private Object removeUser(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return fail("Device not found");
        Map<String, Object> victim = userById(r.g[3]);
        if (victim == null) victim = userByEmail(r.g[2]);
        Map<String, Object> rel = victim == null ? null : rel(s(victim.get("id")), s(d.get("id")));
        if (rel == null) return fail("User is not on this device");
        relationships.remove(rel);
        Map<String, Object> by = userById(r.g[1]);
        event(d, by == null ? "unknown" : s(by.get("name")), "removed " + s(victim.get("email")), "removed", "User", s(victim.get("name")));
        return map("success", "true", "msg", "User removed");
    }

    // =============================== reminders, events, schedules ================================

    /** HTTPClient sends /{userID}/{uuid}; RemindersFragment passes (deviceID, userID): both are accepted. */
    private Object getReminders(Req r) {
        Map<String, Object> d = deviceByCode(r.g[1]);
        String uid = d != null ? normId(r.g[0]) : normId(r.g[1]);
        if (d == null) d = deviceById(r.g[0]);
        List<Object> list = new ArrayList<>();
        if (d != null) {
            for (Map<String, Object> rem : reminders) {
                if (s(rem.get("userId")).equals(uid) && s(rem.get("deviceId")).equals(s(d.get("id")))) {
                    list.add(map("id", s(rem.get("id")), "active", s(rem.get("active")),
                            "time", s(rem.get("time")), "days", s(rem.get("days"))));
                }
            }
        }
        return map("data", list);
    }

    /** Makes the 4 default reminders (first disarm, first arm, second disarm, second arm) once. */
    private Object createReminders(Req r) {
        Map<String, Object> d = deviceByCode(r.b("deviceID"));
        if (d == null) d = deviceById(r.b("deviceID"));
        Map<String, Object> u = userById(r.b("userID"));
        if (d == null || u == null) return fail(d == null ? "Device not found" : "User not found");
        for (Map<String, Object> rem : reminders) {
            if (s(rem.get("userId")).equals(s(u.get("id"))) && s(rem.get("deviceId")).equals(s(d.get("id")))) {
                return map("success", "true", "msg", "Reminders already exist");
            }
        }
        String[] times = {"07:00", "08:30", "16:30", "18:00"};
        for (String t : times) {
            reminders.add(map("id", String.valueOf(nextId++), "userId", s(u.get("id")), "deviceId", s(d.get("id")),
                    "active", "0", "time", t, "days", "[0, 1, 2, 3, 4]"));
        }
        return map("success", "true", "msg", "Reminders created");
    }

    /** HTTPClient sends /{reminderID}/{userID}; RemindersFragment passes (deviceID, reminderID): both are accepted. */
    private Object updateReminder(Req r) {
        Map<String, Object> rem = reminderById(r.g[0]);
        if (rem == null) rem = reminderById(r.g[1]);
        if (rem == null) return fail("Reminder not found");
        String active = r.b("active");
        if (!active.isEmpty()) rem.put("active", active.startsWith("1") ? "1" : "0");
        if (!r.b("time").isEmpty()) rem.put("time", r.b("time"));
        if (r.body.has("days")) rem.put("days", r.b("days"));
        return map("success", "true", "msg", "Reminder updated");
    }

    private Object eventsLog(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        List<Map<String, Object>> list = new ArrayList<>();
        if (d != null) for (Object e : list(d, "events")) list.add(asMap(e));
        Collections.reverse(list); // newest recorded first among equal dates (the sort is stable)
        Collections.sort(list, (a, b) -> s(b.get("eventDate")).compareTo(s(a.get("eventDate"))));
        return map("data", list);
    }

    private void event(Map<String, Object> d, String user, String data, String subType, String type, String recipient) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); // the app reads eventDate as UTC
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = utc.format(new Date());
        list(d, "events").add(map("eventData", data, "eventDate", date, "user", user,
                "recipientName", recipient, "subType", subType, "type", type));
    }

    /** {"data": {"<pin or -1>": {"Arm": {"days": {"0": {"time", "active"} .. "6"}}, "Disarm": {..}}}} */
    private Object getScheduledActions(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return map("data", new LinkedHashMap<String, Object>());
        Map<String, Object> all = mapIn(d, "scheduledActions");
        List<String> pins = new ArrayList<>();
        pins.add("-1");
        pins.addAll(pinKeys(d));
        for (String pin : pins) {
            Map<String, Object> forPin = mapIn(all, pin);
            for (String mode : new String[]{"Arm", "Disarm"}) {
                Map<String, Object> days = mapIn(mapIn(forPin, mode), "days");
                for (int day = 0; day < 7; day++) {
                    Map<String, Object> e = mapIn(days, String.valueOf(day));
                    if (!e.containsKey("time")) e.put("time", "00:00");
                    if (!e.containsKey("active")) e.put("active", "0");
                }
            }
        }
        return map("data", all);
    }

    /** Body {"reminders": {<pin>: {...}}, "deviceUUID": uuid}: each posted pin entry replaces the stored one. */
    private Object postScheduledActions(Req r) {
        Map<String, Object> d = deviceByCode(r.b("deviceUUID"));
        if (d == null) return fail("Device not found");
        Map<String, Object> posted = asMap(toJava(r.body.get("reminders")));
        if (posted == null) return fail("No reminders given");
        mapIn(d, "scheduledActions").putAll(posted);
        return map("success", "true", "msg", "Scheduled actions saved");
    }

    private Object overrideScheduledAction(Req r) {
        overrides.add(r.g[0]);
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d != null) event(d, actorName(r), "Scheduled action overridden", "Override", "Device", "unknown");
        return map("success", "true", "msg", "Scheduled action overridden");
    }

    // ======================================== input rules ========================================

    /** Flat {"<pin>": {"outputs", "inputRule", "inputType", "active"}} for every pin, values strings. */
    private Object getInputRules(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return new LinkedHashMap<String, Object>();
        Map<String, Object> rules = mapIn(d, "inputRules");
        for (String pin : pinKeys(d)) {
            Map<String, Object> rule = mapIn(rules, pin);
            putIfAbsent(rule, "outputs", "", "inputRule", "0", "inputType", "0", "active", "0");
        }
        return rules;
    }

    private Object setInputRule(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        mapIn(d, "inputRules").put(r.b("input"), map("outputs", r.b("outputs"), "inputRule", r.b("inputRule"),
                "inputType", r.b("inputType"), "active", r.b("active")));
        return map("success", "true", "msg", "Rule saved");
    }

    // ==================================== Sigfox / virtual =======================================

    private Object addSigfoxRelationship(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        removeVirtual(d, r.b("virtualInput"));
        list(d, "virtualRelationships").add(map("virtualInput", r.b("virtualInput"), "type", r.b("virtualType"),
                "device", r.b("device"), "pac", r.b("pac")));
        return map("success", "true", "msg", "External device linked");
    }

    private Object virtualRelationships(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        List<Object> out = new ArrayList<>();
        if (d != null) {
            for (Object o : list(d, "virtualRelationships")) {
                Map<String, Object> v = asMap(o);
                out.add(map("virtualInput", s(v.get("virtualInput")), "type", s(v.get("type")), "device", s(v.get("device"))));
            }
        }
        return map("data", out);
    }

    /** HTTPClient sends /{input}/{uuid}; ChooseInputLink passes (uuid, input): both are accepted. */
    private Object deleteVirtualRelationship(Req r) {
        Map<String, Object> d = deviceByCode(r.g[1]);
        String input = d != null ? r.g[0] : r.g[1];
        if (d == null) d = deviceByCode(r.g[0]);
        if (d == null) return fail("Device not found");
        return removeVirtual(d, input) ? map("success", "true", "msg", "External device unlinked") : fail("No link for input " + input);
    }

    private boolean removeVirtual(Map<String, Object> d, String input) {
        boolean removed = false;
        for (Iterator<Object> it = list(d, "virtualRelationships").iterator(); it.hasNext(); ) {
            if (s(asMap(it.next()).get("virtualInput")).equals(input)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    // ========================================== Camect ===========================================

    private Object getCamects(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        List<Object> out = new ArrayList<>();
        if (d != null) {
            for (Object o : list(d, "camects")) {
                Map<String, Object> c = asMap(o);
                out.add(map("id", s(c.get("id")), "address", s(c.get("address")), "password", s(c.get("password"))));
            }
        }
        return map("data", out);
    }

    /** A new hub is given two cameras, as the stand-in has no hub to ask. */
    private Object addCamect(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        String id = "cmt" + nextId++;
        List<Object> cams = new ArrayList<>();
        cams.add(map("id", id + "-cam1", "name", "Camera 1", "is_alert_disabled", "false"));
        cams.add(map("id", id + "-cam2", "name", "Camera 2", "is_alert_disabled", "false"));
        list(d, "camects").add(map("id", id, "address", r.b("address"), "username", r.b("username"),
                "password", r.b("password"), "cameras", cams));
        return map("success", "true", "msg", "Camect added", "id", id);
    }

    private Object updateCamect(Req r) {
        Map<String, Object> c = camect(deviceByCode(r.b("uuid")), r.b("id"));
        if (c == null) return fail("Camect not found");
        c.put("address", r.b("address"));
        c.put("username", r.b("username"));
        c.put("password", r.b("password"));
        return map("success", "true", "msg", "Camect updated", "id", s(c.get("id")));
    }

    private Object deleteCamect(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        Map<String, Object> c = camect(d, r.g[1]);
        if (c == null) return fail("Camect not found");
        list(d, "camects").remove(c);
        Map<String, Object> rels = mapIn(d, "camectRelationships");
        for (Map.Entry<String, Object> e : rels.entrySet()) {
            if (s(e.getValue()).split(":")[0].equals(r.g[1])) e.setValue("");
        }
        return map("success", "true", "msg", "Camect deleted");
    }

    /** Flat {"<pin>": "" or "camectID:cam1;cam2"} for every pin. */
    private Object camectRelationships(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return new LinkedHashMap<String, Object>();
        Map<String, Object> rels = mapIn(d, "camectRelationships");
        for (String pin : pinKeys(d)) if (!rels.containsKey(pin)) rels.put(pin, "");
        return rels;
    }

    /** {"cameras": [{"id", "name", "is_alert_disabled"}]}, or {"cameras": {}} when there are none. */
    private Object camectCameras(Req r) {
        Map<String, Object> c = camect(deviceByCode(r.g[0]), r.g[1]);
        List<Object> cams = c == null ? new ArrayList<>() : list(c, "cameras");
        return map("cameras", cams.isEmpty() ? new LinkedHashMap<String, Object>() : cams);
    }

    private Object updateCamectRelationship(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        mapIn(d, "camectRelationships").put(r.b("pin"), r.b("id"));
        return map("success", "true", "msg", r.b("id").isEmpty() ? "Camect unlinked" : "Camect linked");
    }

    private Map<String, Object> camect(Map<String, Object> d, String id) {
        if (d == null) return null;
        for (Object o : list(d, "camects")) if (s(asMap(o).get("id")).equals(id)) return asMap(o);
        return null;
    }

    // ====================================== people counter =======================================

    private Object peopleCount(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return fail("Device not found");
        return map("threshold", s(d.get("threshold")), "notification", s(d.get("notification")), "count", s(d.get("count")));
    }

    private Object resetPeopleCount(Req r) {
        Map<String, Object> d = deviceByCode(r.g[0]);
        if (d == null) return fail("Device not found");
        d.put("count", "0");
        return map("success", "true", "msg", "Count reset");
    }

    private Object peopleThresholds(Req r) {
        Map<String, Object> d = deviceByCode(r.b("uuid"));
        if (d == null) return fail("Device not found");
        d.put("threshold", r.b("threshold"));
        d.put("notification", r.b("notification"));
        return map("success", "true", "msg", "Thresholds saved");
    }

    // ======================================= state helpers =======================================

    private void loadSeed() {
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin/seed.json");
        if (in == null) throw new IllegalStateException("class path resource standin/seed.json is missing");
        Map<String, Object> seed;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = asMap(toJava(GSON.fromJson(reader, JsonElement.class)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Object o : (List<?>) seed.get("users")) users.add(asMap(o));
        for (Object o : (List<?>) seed.get("devices")) devices.add(asMap(o));
        for (Object o : (List<?>) seed.get("relationships")) relationships.add(asMap(o));
        for (Map<String, Object> u : users) {
            putIfAbsent(u, "notifications", "yes", "fcmToken", "", "pending", "false", "resetRequested", "false");
        }
        for (Map<String, Object> d : devices) {
            putIfAbsent(d, "deviceID", s(d.get("id")), "host", "", "online", "YES");
            for (String pin : PIN_KEYS) if (details(d).get(pin) instanceof Map) fillPin(asMap(details(d).get(pin)));
        }
    }

    private static void fillPin(Map<String, Object> p) {
        putIfAbsent(p, "active", "1", "type", "INPUT", "pinState", "0", "pinName", "", "pinStatusOn", "On",
                "pinStatusOff", "Off", "length", "0", "lastSwitchTime", "0", "notificationActive", "1");
    }

    private Map<String, Object> details(Map<String, Object> d) {
        Map<String, Object> m = mapIn(d, "deviceDetails");
        if (!m.containsKey("polarity")) m.put("polarity", "1");
        return m;
    }

    /** deviceExtraDetails with an {"icon": ...} entry for every pin (outputs default.png). */
    private Map<String, Object> extras(Map<String, Object> d) {
        Map<String, Object> m = mapIn(d, "deviceExtraDetails");
        for (String pin : pinKeys(d)) if (!m.containsKey(pin)) m.put(pin, map("icon", "default.png"));
        return m;
    }

    private List<String> pinKeys(Map<String, Object> d) {
        List<String> keys = new ArrayList<>();
        for (String k : details(d).keySet()) if (!"polarity".equals(k)) keys.add(k);
        return keys;
    }

    private Map<String, Object> userByEmail(String email) {
        String e = email == null ? "" : email.trim();
        for (Map<String, Object> u : users) if (s(u.get("email")).trim().equalsIgnoreCase(e)) return u;
        return null;
    }

    private Map<String, Object> userById(String id) {
        String n = normId(id);
        for (Map<String, Object> u : users) if (s(u.get("id")).equals(n)) return u;
        return null;
    }

    /** By uuid (the device's code), case-insensitive. */
    private Map<String, Object> deviceByCode(String code) {
        String c = code == null ? "" : code.trim();
        for (Map<String, Object> d : devices) if (s(d.get("uuid")).equalsIgnoreCase(c)) return d;
        return null;
    }

    /** By numeric id; "12.0" (a Gson double written back as text) counts as "12". */
    private Map<String, Object> deviceById(String id) {
        String n = normId(id);
        for (Map<String, Object> d : devices) if (s(d.get("id")).equals(n)) return d;
        return null;
    }

    private Map<String, Object> reminderById(String id) {
        String n = normId(id);
        for (Map<String, Object> rem : reminders) if (s(rem.get("id")).equals(n)) return rem;
        return null;
    }

    private Map<String, Object> rel(String userId, String deviceId) {
        for (Map<String, Object> r : relationships) {
            if (s(r.get("userId")).equals(userId) && s(r.get("deviceId")).equals(deviceId)) return r;
        }
        return null;
    }

    private static String normId(String id) {
        String t = id == null ? "" : id.trim();
        return t.matches("-?\\d+\\.0+") ? t.substring(0, t.indexOf('.')) : t;
    }

    // ====================================== small utilities ======================================

    private static Map<String, Object> fail(String msg) {
        return map("success", "false", "msg", msg);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void putIfAbsent(Map<String, Object> m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (!m.containsKey((String) kv[i])) m.put((String) kv[i], kv[i + 1]);
    }

    private static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    private static boolean isTrue(Object o) {
        return "true".equalsIgnoreCase(s(o));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** The map stored under key, created (empty) when missing. */
    private static Map<String, Object> mapIn(Map<String, Object> parent, String key) {
        Map<String, Object> m = asMap(parent.get(key));
        if (m == null) {
            m = new LinkedHashMap<>();
            parent.put(key, m);
        }
        return m;
    }

    /** The list stored under key, created (empty) when missing. */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> parent, String key) {
        Object o = parent.get(key);
        if (!(o instanceof List)) {
            o = new ArrayList<>();
            parent.put(key, o);
        }
        return (List<Object>) o;
    }

    /** A JSON text (as the app sends nested JSON strings) to maps, lists and strings; bad text gives {}. */
    private static Object parse(String json) {
        try {
            Object o = toJava(GSON.fromJson(json, JsonElement.class));
            return o instanceof Map ? o : new LinkedHashMap<String, Object>();
        } catch (RuntimeException e) {
            return new LinkedHashMap<String, Object>();
        }
    }

    /** JSON to mutable LinkedHashMap / ArrayList with every scalar as a String (1 -> "1", true -> "true"). */
    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.getAsString();
        }
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement x : (JsonArray) e) out.add(toJava(x));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) out.put(x.getKey(), toJava(x.getValue()));
        return out;
    }
}
