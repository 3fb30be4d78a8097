// Stand-in for the GPS-tracking server used by the app's tests and start command. It serves the REST
// API and the WebSocket the app calls on 127.0.0.1 (OkHttp MockWebServer), working on the users,
// devices, positions and events of stubs/server/tracking-data.json: sessions, access per user,
// reports (route, events, stops, summary) computed from the positions, commands and position pushes.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class TrackingServer {

    private static final String DIR = "stubs/server/";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneOffset.UTC);
    /** Below this speed (knots) a position stands still; a run of such positions this long is a stop. */
    private static final double STILL_KNOTS = 1.0;
    private static final long STOP_MS = 5 * 60000L;

    private final MockWebServer server = new MockWebServer();
    private final ObjectNode serverInfo;
    private final List<ObjectNode> users = new ArrayList<>();
    private final List<ObjectNode> devices = new ArrayList<>();
    private final List<ObjectNode> positions = new ArrayList<>();
    private final List<ObjectNode> events = new ArrayList<>();
    private final List<ObjectNode> commands = new ArrayList<>();
    private final Map<String, ObjectNode> sessions = new ConcurrentHashMap<>();
    private final Map<WebSocket, ObjectNode> sockets = new ConcurrentHashMap<>();
    private long nextPositionId;

    private TrackingServer(JsonNode data) {
        long now = System.currentTimeMillis();
        serverInfo = (ObjectNode) data.get("server");
        for (JsonNode n : data.get("users")) users.add((ObjectNode) n);
        for (JsonNode n : data.get("devices")) devices.add((ObjectNode) n);
        for (JsonNode n : data.get("positions")) {
            ObjectNode p = (ObjectNode) n;
            // Each stored position gets its fixTime at load as the current time minus its
            // minutesAgo field, so the data always looks recent. A real tracking server keeps the
            // fix times its devices report.
            p.put("fixTime", DATE.format(Instant.ofEpochMilli(now - p.remove("minutesAgo").asLong() * 60000L)));
            positions.add(p);
            nextPositionId = Math.max(nextPositionId, p.get("id").asLong() + 1);
        }
        positions.sort(Comparator.comparingLong(p -> time(p, "fixTime")));
        for (ObjectNode p : positions) {
            ObjectNode device = device(p.get("deviceId").asLong());
            device.put("positionId", p.get("id").asLong());
            device.put("lastUpdate", p.get("fixTime").asText());
        }
        for (JsonNode n : data.get("events")) {
            ObjectNode e = (ObjectNode) n;
            e.put("eventTime", position(e.get("positionId").asLong()).get("fixTime").asText());
            events.add(e);
        }
    }

    public static TrackingServer start() throws IOException {
        final TrackingServer s = new TrackingServer(JSON.readTree(new File(DIR + "tracking-data.json")));
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** A device reporting: its new latest position, pushed to the open sockets that see the device. */
    public synchronized void addPosition(long deviceId, double latitude, double longitude, double speedKnots,
                                         double course, Map<String, Object> attributes) {
        ObjectNode device = device(deviceId);
        ObjectNode previous = latest(deviceId);
        ObjectNode p = JSON.createObjectNode();
        p.put("id", nextPositionId++);
        p.put("deviceId", deviceId);
        p.put("fixTime", DATE.format(Instant.now()));
        p.put("latitude", latitude);
        p.put("longitude", longitude);
        p.put("speed", speedKnots);
        p.put("course", course);
        p.putNull("address");
        ObjectNode attrs = attributes == null ? JSON.createObjectNode() : (ObjectNode) JSON.valueToTree(attributes);
        double d = previous == null ? 0 : distance(previous, p);
        if (!attrs.has("distance")) attrs.put("distance", Math.round(d * 10) / 10.0);
        if (!attrs.has("totalDistance")) {
            double total = previous == null ? 0 : previous.path("attributes").path("totalDistance").asDouble();
            attrs.put("totalDistance", Math.round((total + d) * 10) / 10.0);
        }
        p.set("attributes", attrs);
        positions.add(p);
        device.put("positionId", p.get("id").asLong());
        device.put("lastUpdate", p.get("fixTime").asText());
        device.put("status", "online");

        ObjectNode update = JSON.createObjectNode();
        update.putArray("devices").add(device);
        update.putArray("positions").add(p);
        for (Map.Entry<WebSocket, ObjectNode> socket : sockets.entrySet()) {
            if (owns(socket.getValue(), deviceId)) socket.getKey().send(update.toString());
        }
    }

    /** The stored user (with password and attributes), for tests to read back. */
    public synchronized ObjectNode user(long id) {
        for (ObjectNode u : users) if (u.get("id").asLong() == id) return u.deepCopy();
        return null;
    }

    /** The commands stored by POST /api/commands/send. */
    public synchronized List<ObjectNode> commands() {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode c : commands) list.add(c.deepCopy());
        return list;
    }

    /**
     * Drops the connection of every open WebSocket, as a lost network would. MockWebServer's side of a
     * socket has no call to cancel, so its output stream is closed, which closes the TCP socket.
     */
    public void closeSockets() {
        for (WebSocket socket : sockets.keySet()) {
            try {
                Field streams = RealWebSocket.class.getDeclaredField("streams");
                streams.setAccessible(true);
                RealWebSocket.Streams open = (RealWebSocket.Streams) streams.get(socket);
                if (open != null) open.getSink().close();
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        sockets.clear();
    }

    public void shutdown() throws IOException {
        closeSockets();
        server.shutdown();
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            if (path.startsWith("/photos/devices/")) return photo(path.substring("/photos/devices/".length()));
            if (path.equals("/api/session")) {
                String form = request.getBody().readUtf8();
                ObjectNode user = login(param(url, form, "email"), param(url, form, "password"));
                if (user == null) return text(401, "Unauthorized");
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                return json(publicUser(user)).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            }
            ObjectNode user = authenticate(request);
            if (user == null) return text(401, "Unauthorized");
            if (path.equals("/api/devices")) return json(visibleDevices(user));
            if (path.equals("/api/positions")) return positions(user, url);
            if (path.startsWith("/api/reports/")) return report(user, url, path.substring("/api/reports/".length()));
            if (path.equals("/api/server")) return json(serverInfo);
            if (path.startsWith("/api/users/")) return updateUser(user, Long.parseLong(path.substring(11)), request);
            if (path.equals("/api/commands/send")) return sendCommand(user, request);
            if (path.equals("/api/socket")) return new MockResponse().withWebSocketUpgrade(socketListener(user));
            return text(404, "Not found");
        } catch (RuntimeException | IOException e) {
            return text(400, e.toString());
        }
    }

    private MockResponse positions(ObjectNode user, HttpUrl url) throws IOException {
        ArrayNode list = JSON.createArrayNode();
        if (url.queryParameter("id") == null) {
            for (ObjectNode d : visibleDevices(user)) {
                ObjectNode p = latest(d.get("id").asLong());
                if (p != null) list.add(p);
            }
            return json(list);
        }
        ObjectNode p = position(Long.parseLong(url.queryParameter("id")));
        String deviceId = url.queryParameter("deviceId");
        if (p == null || !owns(user, p.get("deviceId").asLong())
                || (deviceId != null && Long.parseLong(deviceId) != p.get("deviceId").asLong())) {
            return text(404, "Position not found");
        }
        return json(list.add(p));
    }

    private MockResponse report(ObjectNode user, HttpUrl url, String kind) throws IOException {
        long from = Instant.parse(url.queryParameter("from")).toEpochMilli();
        long to = Instant.parse(url.queryParameter("to")).toEpochMilli();
        ArrayNode list = JSON.createArrayNode();
        for (String id : url.queryParameterValues("deviceId")) {
            long deviceId = Long.parseLong(id);
            if (!owns(user, deviceId)) return text(400, "Device access denied");
            List<ObjectNode> route = new ArrayList<>();
            for (ObjectNode p : positions) {
                if (p.get("deviceId").asLong() == deviceId && inRange(p, "fixTime", from, to)) route.add(p);
            }
            switch (kind) {
                case "route": list.addAll(route); break;
                case "events":
                    for (ObjectNode e : events) {
                        if (e.get("deviceId").asLong() == deviceId && inRange(e, "eventTime", from, to)) list.add(e);
                    }
                    break;
                case "stops": stops(device(deviceId), route, list); break;
                case "summary": list.add(summary(device(deviceId), route)); break;
                default: return text(404, "Not found");
            }
        }
        return json(list);
    }

    /** Runs of positions standing still for at least STOP_MS. */
    private void stops(ObjectNode device, List<ObjectNode> route, ArrayNode out) {
        for (int i = 0; i < route.size(); i++) {
            if (route.get(i).get("speed").asDouble() >= STILL_KNOTS) continue;
            int j = i;
            while (j + 1 < route.size() && route.get(j + 1).get("speed").asDouble() < STILL_KNOTS) j++;
            ObjectNode first = route.get(i), last = route.get(j);
            long duration = time(last, "fixTime") - time(first, "fixTime");
            if (duration >= STOP_MS) {
                ObjectNode stop = out.addObject();
                stop.put("deviceId", device.get("id").asLong());
                stop.put("deviceName", device.get("name").asText());
                stop.put("positionId", first.get("id").asLong());
                stop.put("startTime", first.get("fixTime").asText());
                stop.put("endTime", last.get("fixTime").asText());
                stop.put("duration", duration);
                stop.put("latitude", first.get("latitude").asDouble());
                stop.put("longitude", first.get("longitude").asDouble());
                stop.set("address", first.get("address"));
            }
            i = j;
        }
    }

    private ObjectNode summary(ObjectNode device, List<ObjectNode> route) {
        double distance = 0, speedSum = 0, maxSpeed = 0;
        long engineHours = 0;
        for (int i = 0; i < route.size(); i++) {
            ObjectNode p = route.get(i);
            speedSum += p.get("speed").asDouble();
            maxSpeed = Math.max(maxSpeed, p.get("speed").asDouble());
            if (i > 0) {
                ObjectNode previous = route.get(i - 1);
                distance += distance(previous, p);
                if (previous.path("attributes").path("ignition").asBoolean()) {
                    engineHours += time(p, "fixTime") - time(previous, "fixTime");
                }
            }
        }
        ObjectNode row = JSON.createObjectNode();
        row.put("deviceId", device.get("id").asLong());
        row.put("deviceName", device.get("name").asText());
        row.put("distance", distance);
        row.put("averageSpeed", route.isEmpty() ? 0.0 : speedSum / route.size());
        row.put("maxSpeed", maxSpeed);
        row.put("engineHours", engineHours);
        return row;
    }

    private MockResponse updateUser(ObjectNode user, long id, RecordedRequest request) throws IOException {
        if (user.get("id").asLong() != id) return text(403, "Forbidden");
        ObjectNode body = (ObjectNode) JSON.readTree(request.getBody().readUtf8());
        if (!body.path("password").isTextual() || body.get("password").asText().isEmpty()) body.remove("password");
        body.remove(Arrays.asList("id", "deviceIds", "readonly", "administrator"));
        user.setAll(body);
        return json(publicUser(user));
    }

    private MockResponse sendCommand(ObjectNode user, RecordedRequest request) throws IOException {
        ObjectNode command = (ObjectNode) JSON.readTree(request.getBody().readUtf8());
        if (user.get("readonly").asBoolean()) return text(400, "Read-only user");
        if (!owns(user, command.path("deviceId").asLong())) return text(400, "Device access denied");
        // The command is only stored, with an id counting up from 1, for commands() to read back.
        // Nothing is passed on to a device, whereas a real tracking server forwards the command to
        // the device.
        command.put("id", commands.size() + 1);
        commands.add(command);
        return json(command);
    }

    private WebSocketListener socketListener(final ObjectNode user) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (TrackingServer.this) {
                    sockets.put(webSocket, user);
                    ObjectNode devicesUpdate = JSON.createObjectNode();
                    ObjectNode positionsUpdate = JSON.createObjectNode();
                    ArrayNode visible = devicesUpdate.putArray("devices");
                    ArrayNode latest = positionsUpdate.putArray("positions");
                    for (ObjectNode d : visibleDevices(user)) {
                        visible.add(d);
                        ObjectNode p = latest(d.get("id").asLong());
                        if (p != null) latest.add(p);
                    }
                    webSocket.send(devicesUpdate.toString());
                    webSocket.send(positionsUpdate.toString());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(webSocket);
            }
        };
    }

    private MockResponse photo(String name) throws IOException {
        File file = new File(DIR + "photos", name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) return text(404, "Not found");
        return new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    /** The session cookie's user, else the user of HTTP Basic credentials, else null. */
    private ObjectNode authenticate(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair[0].equals("JSESSIONID") && pair.length == 2 && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        String auth = request.getHeader("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2) return login(pair[0], pair[1]);
        }
        return null;
    }

    private ObjectNode login(String email, String password) {
        for (ObjectNode u : users) {
            if (u.get("email").asText().equals(email) && u.get("password").asText().equals(password)) return u;
        }
        return null;
    }

    private static ObjectNode publicUser(ObjectNode user) {
        ObjectNode copy = user.deepCopy();
        copy.remove(Arrays.asList("password", "deviceIds"));
        return copy;
    }

    private boolean owns(ObjectNode user, long deviceId) {
        for (JsonNode id : user.get("deviceIds")) if (id.asLong() == deviceId) return true;
        return false;
    }

    private List<ObjectNode> visibleDevices(ObjectNode user) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode d : devices) if (owns(user, d.get("id").asLong())) list.add(d);
        return list;
    }

    private ObjectNode device(long id) {
        for (ObjectNode d : devices) if (d.get("id").asLong() == id) return d;
        throw new IllegalArgumentException("No device " + id);
    }

    private ObjectNode position(long id) {
        for (ObjectNode p : positions) if (p.get("id").asLong() == id) return p;
        return null;
    }

    private ObjectNode latest(long deviceId) {
        ObjectNode latest = null;
        for (ObjectNode p : positions) if (p.get("deviceId").asLong() == deviceId) latest = p;
        return latest;
    }

    private static boolean inRange(JsonNode n, String field, long from, long to) {
        long t = time(n, field);
        return t >= from && t <= to;
    }

    private static long time(JsonNode n, String field) {
        return OffsetDateTime.parse(n.get(field).asText()).toInstant().toEpochMilli();
    }

    /** Haversine distance in metres. */
    private static double distance(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.get("latitude").asDouble()), lat2 = Math.toRadians(b.get("latitude").asDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.get("longitude").asDouble() - a.get("longitude").asDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /** A form field of the body, or a query parameter of the same name. */
    private static String param(HttpUrl url, String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name)) return URLDecoder.decode(kv[1], "UTF-8");
        }
        return url.queryParameter(name);
    }

    private static MockResponse json(Object body) throws IOException {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSON.writeValueAsString(body));
    }

    private static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(message);
    }
}
