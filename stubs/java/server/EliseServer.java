/*
 * Replacement for the Elise app's backend, which cannot be had here. It was written only from
 * the requests the app makes (implementation/ServerManager.java, PositionDataServerManager.java)
 * and from the code that reads the replies. It keeps everything in memory and computes every
 * answer from the data it was sent: users, tokens, trips and position data.
 *
 * Endpoints (all under /api, as in src/main/assets/production.properties):
 *   POST /api/registration              {"registration":{"email","imei","pin"}} -> 201 {"accessToken"}
 *   POST /api/login                     {"login":{"email","imei","pin"}}        -> 201 {"accessToken"}
 *   GET  /api/token                     Authorization: Token token=X            -> 200 / 401
 *   POST /api/qrcode                    {"QRCode":"ELISE-0001"}                 -> 200 / 404
 *   GET  /api/trip/start  (POST too)                                            -> 200 {"tripId"}
 *   POST /api/trip/end/<tripId>                                                 -> 200 / 404
 *   POST /api/positiondata              {"positionData":{...}}                  -> 201
 *   GET  /api/trips?from=N                                                      -> 200 {"trip":[...]}
 *   GET  /api/trip/positiondata/<tripId>                                        -> 200 {"tripId","dataPoints":[...]}
 *   GET  /api/dashboard                                                         -> 200 {...}
 *   GET  /api/trip/preview/<tripId>/<key>-<n>.png  (URL given in the trip list)  -> 200 image/png
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class EliseServer {

    static {
        // The preview images are drawn with java.awt; no display is needed.
        System.setProperty("java.awt.headless", "true");
    }

    /** Sensor codes this server knows; a QR code is valid when it is one of these. */
    static final List<String> KNOWN_SENSORS = Collections.unmodifiableList(Arrays.asList(
            "ELISE-0001", "ELISE-0002", "ELISE-0003", "ELISE-0004", "ELISE-0005"));

    /** utility/Constants.LEVEL.NO2_THRESHOLD_HIGH: a pollution level above it is "red". */
    static final int NO2_THRESHOLD_HIGH = 20;

    /** Activity codes of ActivityRecognitionService.getActivityTypeString / Dashboard. */
    static final List<String> ACTIVITY_CODES = Collections.unmodifiableList(Arrays.asList(
            "STL", "WLK", "FOT", "RNG", "BKG", "VHL", "TLT", "UKN"));

    /** The five activities Dashboard.parseJsonStream shows minutes for. */
    static final List<String> DASHBOARD_TIME_ACTIVITIES = Collections.unmodifiableList(Arrays.asList(
            "STL", "WLK", "RNG", "BKG", "VHL"));

    static final String TOKEN_PREFIX = "Token token=";
    static final double EARTH_RADIUS_M = 6371000.0;
    static final int PREVIEW_SIZE = 100;
    static final int TRIP_PAGE = 10;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // ---------------------------------------------------------------- data

    static class User {
        final String email;
        final String pin;
        String imei;

        User(String email, String pin, String imei) {
            this.email = email;
            this.pin = pin;
            this.imei = imei;
        }
    }

    static class Point {
        long time;
        Double lat;
        Double lng;
        Double no2;
        String activity;
        Integer confidence;
        Double temperature;
        Double humidity;
        String sensorId;
        long seq;

        boolean hasLocation() {
            // Same rule as ReadBufferThread: a 0 latitude or longitude is not a real fix.
            return lat != null && lng != null && !lat.isNaN() && !lng.isNaN()
                    && lat != 0 && lng != 0 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
        }
    }

    static class TripRec {
        final int id;
        final User owner;
        final long startedAt;
        final String previewKey;
        Long endedAt;
        final List<Point> points = new ArrayList<Point>();

        TripRec(int id, User owner, long startedAt, String previewKey) {
            this.id = id;
            this.owner = owner;
            this.startedAt = startedAt;
            this.previewKey = previewKey;
        }

        List<Point> sortedPoints() {
            List<Point> copy = new ArrayList<Point>(points);
            Collections.sort(copy, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    int c = Long.compare(a.time, b.time);
                    return c != 0 ? c : Long.compare(a.seq, b.seq);
                }
            });
            return copy;
        }
    }

    /** A reply: status plus either a JSON body or raw bytes. */
    static class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, JsonElement json) {
            this.status = status;
            this.body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            this.contentType = "application/json; charset=utf-8";
        }

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<Integer, TripRec> trips = new TreeMap<Integer, TripRec>();
    private final Map<String, User> sensorOwners = new HashMap<String, User>();
    private int nextTripId = 1;
    private long nextSeq = 0;
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private ExecutorService executor;

    // ---------------------------------------------------------------- lifecycle

    private EliseServer() {
    }

    /** Starts a server on the given port (0 = a free port). */
    public static EliseServer start(int port) {
        EliseServer s = new EliseServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port + ": " + e.getMessage(), e);
        }
        final EliseServer self = s;
        s.http.createContext("/", exchange -> self.handle(exchange));
        s.executor = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.executor);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        EliseServer s = start(port);
        System.out.println("Elise server listening on http://localhost:" + s.port() + "/api/");
        System.out.println("Known sensor QR codes: " + KNOWN_SENSORS);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (BadRequest e) {
            reply = error(400, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "internal error: " + e);
        }
        try {
            if (reply.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Token");
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(reply.body);
                os.close();
            }
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
    }

    static class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] seg = path.split("/");
        // seg[0] is "" because the path starts with '/'.
        if (seg.length < 3 || !seg[1].equals("api")) {
            return error(404, "no such endpoint: " + path);
        }
        String name = seg[2];
        if (seg.length == 3) {
            switch (name) {
                case "registration":
                    return method.equals("POST") ? register(readJson(ex)) : notAllowed("POST");
                case "login":
                    return method.equals("POST") ? login(readJson(ex)) : notAllowed("POST");
                case "token":
                    return method.equals("GET") ? tokenValidity(token(ex)) : notAllowed("GET");
                case "qrcode":
                    return method.equals("POST") ? checkQrCode(token(ex), readJson(ex)) : notAllowed("POST");
                case "positiondata":
                    return method.equals("POST") ? positionData(token(ex), readJson(ex)) : notAllowed("POST");
                case "trips":
                    return method.equals("GET") ? tripList(token(ex), query(ex, "from"), host(ex)) : notAllowed("GET");
                case "dashboard":
                    return method.equals("GET") ? dashboard(token(ex)) : notAllowed("GET");
                default:
                    return error(404, "no such endpoint: " + path);
            }
        }
        if (name.equals("trip")) {
            String what = seg[3];
            if (what.equals("start") && seg.length == 4) {
                return method.equals("GET") || method.equals("POST") ? startTrip(token(ex)) : notAllowed("GET, POST");
            }
            if (what.equals("end") && seg.length == 5) {
                return method.equals("POST") || method.equals("PUT") ? endTrip(token(ex), tripIdOf(seg[4])) : notAllowed("POST");
            }
            if (what.equals("end") && seg.length == 4) {
                return error(404, "trip id missing: use /api/trip/end/<tripId>");
            }
            if (what.equals("positiondata") && seg.length == 5) {
                return method.equals("GET") ? tripPositionData(token(ex), tripIdOf(seg[4])) : notAllowed("GET");
            }
            if (what.equals("preview") && seg.length == 6) {
                return method.equals("GET") ? preview(tripIdOf(seg[4]), seg[5]) : notAllowed("GET");
            }
        }
        return error(404, "no such endpoint: " + path);
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }

    private static Reply notAllowed(String allowed) {
        return error(405, "method not allowed, use " + allowed);
    }

    private static Reply unauthorized() {
        return error(401, "missing or invalid token (header Authorization: Token token=<token>)");
    }

    private static Integer tripIdOf(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The token of "Authorization: Token token=X" (quotes around X allowed), or null. */
    private static String token(HttpExchange ex) {
        Headers h = ex.getRequestHeaders();
        String value = h.getFirst("Authorization");
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (!value.regionMatches(true, 0, TOKEN_PREFIX, 0, TOKEN_PREFIX.length())) {
            return null;
        }
        String t = value.substring(TOKEN_PREFIX.length()).trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        return t.isEmpty() ? null : t;
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null && !h.trim().isEmpty() ? h.trim() : "localhost:" + port();
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                if (URLDecoder.decode(k, "UTF-8").equals(key)) {
                    return URLDecoder.decode(v, "UTF-8");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new BadRequest("malformed query string");
            }
        }
        return null;
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            throw new BadRequest("a JSON body is required");
        }
        JsonElement e;
        try {
            e = JsonParser.parseString(text);
        } catch (JsonParseException ex2) {
            throw new BadRequest("body is not valid JSON");
        }
        if (!e.isJsonObject()) {
            throw new BadRequest("body must be a JSON object");
        }
        return e.getAsJsonObject();
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject objectField(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String stringField(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
        }
        return null;
    }

    private static Double numberField(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                try {
                    if (p.isNumber() || p.isString()) {
                        return Double.valueOf(p.getAsString().trim());
                    }
                } catch (NumberFormatException ignored) {
                    // try the next key
                }
            }
        }
        return null;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static JsonObject tokenReply(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", token);
        return o;
    }

    // ---------------------------------------------------------------- users and tokens

    /** {"registration":{"email","imei","pin"}} -> 201 {"accessToken"}; taken e-mail -> 422. */
    synchronized Reply register(JsonObject body) {
        JsonObject reg = objectField(body, "registration");
        if (reg == null) {
            throw new BadRequest("expected {\"registration\":{\"email\",\"imei\",\"pin\"}}");
        }
        String email = stringField(reg, "email");
        String pin = stringField(reg, "pin");
        String imei = stringField(reg, "imei");
        if (email == null || email.trim().isEmpty() || pin == null || pin.isEmpty()) {
            throw new BadRequest("registration needs email and pin");
        }
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (usersByEmail.containsKey(key)) {
            return error(422, "e-mail already registered");
        }
        User u = new User(email.trim(), pin, imei);
        usersByEmail.put(key, u);
        String token = newToken();
        usersByToken.put(token, u);
        return new Reply(201, tokenReply(token));
    }

    /** {"login":{"email","imei","pin"}} -> 201 {"accessToken"} (new token); else 401. */
    synchronized Reply login(JsonObject body) {
        JsonObject login = objectField(body, "login");
        if (login == null) {
            throw new BadRequest("expected {\"login\":{\"email\",\"imei\",\"pin\"}}");
        }
        String email = stringField(login, "email");
        String pin = stringField(login, "pin");
        if (email == null || pin == null) {
            throw new BadRequest("login needs email and pin");
        }
        User u = usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
        // ServerManager's login branch has no 404 case: an unknown e-mail is a 401 too.
        if (u == null || !u.pin.equals(pin)) {
            return error(401, "wrong e-mail or PIN");
        }
        String imei = stringField(login, "imei");
        if (imei != null) {
            u.imei = imei;
        }
        String token = newToken();
        usersByToken.put(token, u);
        return new Reply(201, tokenReply(token));
    }

    private User userOf(String token) {
        return token == null ? null : usersByToken.get(token);
    }

    synchronized Reply tokenValidity(String token) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        JsonObject o = new JsonObject();
        o.addProperty("valid", true);
        o.addProperty("email", u.email);
        return new Reply(200, o);
    }

    /** {"QRCode":"ELISE-0001"} -> 200 if the sensor is known, 404 otherwise. */
    synchronized Reply checkQrCode(String token, JsonObject body) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        String code = stringField(body, "QRCode");
        if (code == null) {
            throw new BadRequest("expected {\"QRCode\":\"<code>\"}");
        }
        code = code.trim();
        if (!KNOWN_SENSORS.contains(code)) {
            return error(404, "unknown sensor: " + code);
        }
        sensorOwners.put(code, u);
        JsonObject o = new JsonObject();
        o.addProperty("QRCode", code);
        o.addProperty("valid", true);
        return new Reply(200, o);
    }

    // ---------------------------------------------------------------- trips

    synchronized Reply startTrip(String token) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        TripRec t = new TripRec(nextTripId++, u, System.currentTimeMillis(), newToken().substring(0, 16));
        trips.put(t.id, t);
        JsonObject o = new JsonObject();
        o.addProperty("tripId", t.id);
        return new Reply(200, o);
    }

    private TripRec tripOf(User u, Integer id) {
        TripRec t = id == null ? null : trips.get(id);
        return t != null && t.owner == u ? t : null;
    }

    synchronized Reply endTrip(String token, Integer tripId) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        TripRec t = tripOf(u, tripId);
        if (t == null) {
            return error(404, "unknown trip");
        }
        if (t.endedAt == null) {
            t.endedAt = System.currentTimeMillis();
        }
        JsonObject o = new JsonObject();
        o.addProperty("tripId", t.id);
        o.addProperty("ended", true);
        o.addProperty("points", t.points.size());
        return new Reply(200, o);
    }

    /**
     * {"positionData":{"tripId":n,"location":{"latitude","longitude","timestamp",...},
     * "activity":{"finalActivity","finalConfidence","activities"},"sensorData":{"id","temperature",
     * "humidity","no2","voltage"}}} -> 201. An array of such objects is accepted as well.
     */
    synchronized Reply positionData(String token, JsonObject body) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        JsonElement pd = body.get("positionData");
        List<JsonObject> items = new ArrayList<JsonObject>();
        if (pd != null && pd.isJsonObject()) {
            items.add(pd.getAsJsonObject());
        } else if (pd != null && pd.isJsonArray()) {
            for (JsonElement e : pd.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    throw new BadRequest("positionData array must hold objects");
                }
                items.add(e.getAsJsonObject());
            }
        } else {
            throw new BadRequest("expected {\"positionData\":{\"tripId\",\"location\",\"activity\",\"sensorData\"}}");
        }
        // Check everything first, then store: a request is taken whole or not at all.
        List<TripRec> targets = new ArrayList<TripRec>();
        List<Point> points = new ArrayList<Point>();
        long now = System.currentTimeMillis();
        for (JsonObject item : items) {
            Double tripId = numberField(item, "tripId");
            if (tripId == null) {
                throw new BadRequest("positionData.tripId is missing");
            }
            TripRec t = tripOf(u, (int) Math.round(tripId));
            if (t == null) {
                return error(404, "unknown trip " + tripId.intValue());
            }
            targets.add(t);
            points.add(parsePoint(item, now));
        }
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            p.seq = nextSeq++;
            targets.get(i).points.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("stored", points.size());
        o.addProperty("tripId", targets.get(0).id);
        return new Reply(201, o);
    }

    private static Point parsePoint(JsonObject item, long now) {
        Point p = new Point();
        // EnrichLocation is not in the app's sources: its likely field names are accepted, and a
        // nested android Location ("location"/"mLocation") too.
        JsonObject loc = objectField(item, "location");
        JsonObject inner = loc == null ? null : objectField(loc, "location");
        if (inner == null && loc != null) {
            inner = objectField(loc, "mLocation");
        }
        p.lat = numberField(loc, "latitude", "lat", "mLatitude");
        p.lng = numberField(loc, "longitude", "lng", "lon", "mLongitude");
        if ((p.lat == null || p.lng == null) && inner != null) {
            p.lat = numberField(inner, "latitude", "lat", "mLatitude");
            p.lng = numberField(inner, "longitude", "lng", "lon", "mLongitude");
        }
        Double time = numberField(loc, "timestamp", "time", "mTime");
        if (time == null && inner != null) {
            time = numberField(inner, "timestamp", "time", "mTime");
        }
        if (time == null) {
            time = numberField(item, "timestamp", "time");
        }
        p.time = time != null && time > 0 ? time.longValue() : now;

        JsonObject act = objectField(item, "activity");
        p.activity = stringField(act, "finalActivity");
        if (p.activity == null && item.has("activity") && item.get("activity").isJsonPrimitive()) {
            p.activity = item.get("activity").getAsString();
        }
        Double conf = numberField(act, "finalConfidence");
        p.confidence = conf == null ? null : conf.intValue();

        JsonObject sensor = objectField(item, "sensorData");
        p.no2 = numberField(sensor, "no2");
        p.temperature = numberField(sensor, "temperature");
        p.humidity = numberField(sensor, "humidity");
        p.sensorId = stringField(sensor, "id");
        return p;
    }

    // ---------------------------------------------------------------- trip list and preview

    /** Length in metres of the path through the points that have a real location (haversine). */
    static double pathLengthMeters(List<Point> sorted) {
        double total = 0;
        Point prev = null;
        for (Point p : sorted) {
            if (!p.hasLocation()) {
                continue;
            }
            if (prev != null) {
                total += haversine(prev.lat, prev.lng, p.lat, p.lng);
            }
            prev = p;
        }
        return total;
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * GET ?from=N -> {"trip":[{tripId, departureTime "dd/MM/yyyy HH:mm", duration (minutes),
     * durationUnit "min", pathLength, pathLengthUnit "meter" or "km", preview}]}, newest first,
     * at most 10 from position N.
     */
    synchronized Reply tripList(String token, String fromParam, String host) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        int from = 0;
        if (fromParam != null && !fromParam.isEmpty()) {
            try {
                from = Integer.parseInt(fromParam.trim());
            } catch (NumberFormatException e) {
                throw new BadRequest("from must be an integer");
            }
            if (from < 0) {
                throw new BadRequest("from must not be negative");
            }
        }
        List<TripRec> mine = new ArrayList<TripRec>();
        for (TripRec t : trips.values()) {
            if (t.owner == u) {
                mine.add(t);
            }
        }
        Collections.reverse(mine);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
        JsonArray arr = new JsonArray();
        for (int i = from; i < mine.size() && i < from + TRIP_PAGE; i++) {
            TripRec t = mine.get(i);
            List<Point> pts = t.sortedPoints();
            long departure = pts.isEmpty() ? t.startedAt : pts.get(0).time;
            long durationMs = pts.isEmpty() ? 0 : pts.get(pts.size() - 1).time - departure;
            double meters = pathLengthMeters(pts);
            JsonObject o = new JsonObject();
            o.addProperty("tripId", t.id);
            o.addProperty("departureTime", sdf.format(new Date(departure)));
            o.addProperty("duration", Math.round(durationMs / 60000.0));
            o.addProperty("durationUnit", "min");
            if (meters < 1000) {
                o.addProperty("pathLength", Math.round(meters));
                o.addProperty("pathLengthUnit", "meter");
            } else {
                o.addProperty("pathLength", round2(meters / 1000.0));
                o.addProperty("pathLengthUnit", "km");
            }
            o.addProperty("preview", "http://" + host + "/api/trip/preview/" + t.id + "/"
                    + t.previewKey + "-" + pts.size() + ".png");
            arr.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("trip", arr);
        return new Reply(200, reply);
    }

    /**
     * The preview URL carries the trip's secret key instead of a token (the app's image loader
     * sends no Authorization header); the "-n" suffix is the point count, so that a cached image
     * is not reused after the trip has grown.
     */
    synchronized Reply preview(Integer tripId, String file) {
        TripRec t = tripId == null ? null : trips.get(tripId);
        if (t == null || !file.endsWith(".png")) {
            return error(404, "no such preview");
        }
        String name = file.substring(0, file.length() - ".png".length());
        int dash = name.indexOf('-');
        String key = dash < 0 ? name : name.substring(0, dash);
        if (!key.equals(t.previewKey)) {
            return error(404, "no such preview");
        }
        try {
            return new Reply(200, drawPreview(t.sortedPoints()), "image/png");
        } catch (IOException e) {
            return error(500, "cannot draw preview: " + e.getMessage());
        }
    }

    static byte[] drawPreview(List<Point> sorted) throws IOException {
        int size = PREVIEW_SIZE;
        int margin = 8;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF4F4F0));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(0xCCCCCC));
        g.drawRect(0, 0, size - 1, size - 1);

        List<Point> pts = new ArrayList<Point>();
        for (Point p : sorted) {
            if (p.hasLocation()) {
                pts.add(p);
            }
        }
        if (!pts.isEmpty()) {
            // Equirectangular projection around the mean latitude, same scale on both axes.
            double meanLat = 0;
            for (Point p : pts) {
                meanLat += p.lat;
            }
            meanLat /= pts.size();
            double k = Math.cos(Math.toRadians(meanLat));
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (Point p : pts) {
                double x = p.lng * k;
                double y = p.lat;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            double span = Math.max(maxX - minX, maxY - minY);
            double scale = span > 0 ? (size - 2.0 * margin) / span : 0;
            double offX = (size - (maxX - minX) * scale) / 2.0;
            double offY = (size - (maxY - minY) * scale) / 2.0;
            double[] xs = new double[pts.size()];
            double[] ys = new double[pts.size()];
            for (int i = 0; i < pts.size(); i++) {
                Point p = pts.get(i);
                xs[i] = offX + (p.lng * k - minX) * scale;
                ys[i] = size - (offY + (p.lat - minY) * scale);
            }
            if (pts.size() > 1) {
                Path2D.Double path = new Path2D.Double();
                path.moveTo(xs[0], ys[0]);
                for (int i = 1; i < xs.length; i++) {
                    path.lineTo(xs[i], ys[i]);
                }
                g.setColor(new Color(0x1E6FD9));
                g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
            int last = xs.length - 1;
            g.setColor(new Color(0x2E9E3E));
            g.fillOval((int) Math.round(xs[0]) - 4, (int) Math.round(ys[0]) - 4, 8, 8);
            g.setColor(new Color(0xD93025));
            g.fillOval((int) Math.round(xs[last]) - 4, (int) Math.round(ys[last]) - 4, 8, 8);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- per-trip points

    /** DetectedActivity type numbers for the app's activity codes (UNKNOWN = 4 otherwise). */
    static int activityType(String code) {
        if (code == null) {
            return 4;
        }
        switch (code) {
            case "VHL":
                return 0; // IN_VEHICLE
            case "BKG":
                return 1; // ON_BICYCLE
            case "FOT":
                return 2; // ON_FOOT
            case "STL":
                return 3; // STILL
            case "TLT":
                return 5; // TILTING
            case "WLK":
                return 7; // WALKING
            case "RNG":
                return 8; // RUNNING
            default:
                return 4; // UNKNOWN
        }
    }

    /**
     * GET /api/trip/positiondata/<tripId> -> {"tripId":n,"dataPoints":[{"timestamp":ms,"lat":..,
     * "lng":..,"no2":..,"activity":"WLK","activityType":7}]}, in time order. Points without a real
     * location are left out (a DataPoint needs a LatLng); "no2" is null when no reading came.
     */
    synchronized Reply tripPositionData(String token, Integer tripId) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        TripRec t = tripOf(u, tripId);
        if (t == null) {
            return error(404, "unknown trip");
        }
        JsonArray arr = new JsonArray();
        for (Point p : t.sortedPoints()) {
            if (!p.hasLocation()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("timestamp", p.time);
            o.addProperty("lat", p.lat);
            o.addProperty("lng", p.lng);
            o.addProperty("no2", p.no2);
            o.addProperty("activity", p.activity);
            o.addProperty("activityType", activityType(p.activity));
            arr.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("tripId", t.id);
        reply.add("dataPoints", arr);
        return new Reply(200, reply);
    }

    // ---------------------------------------------------------------- dashboard

    /** Utility.getPollutionLevel of the app, copied as it is: raw NO2 reading -> level. */
    static int pollutionLevel(double no2Value) {
        long no2Long = (long) no2Value;
        double retValDouble = 0;
        int retVal = 0;
        if (no2Long < 28000) {
            retValDouble = 0;
        } else if ((no2Long > 28000) && (no2Long < 46184)) {
            retValDouble = 0.00275 * no2Long - 77;
        } else if ((no2Long > 46184) && (no2Long < 48191)) {
            retValDouble = 0.0249 * no2Long - 1100;
        } else if ((no2Long > 48191) && (no2Long < 48704)) {
            retValDouble = 0.0975 * no2Long - 4597;
        } else if ((no2Long > 48704) && (no2Long < 48935)) {
            retValDouble = 0.2164 * no2Long - 10392;
        } else if ((no2Long > 48935) && (no2Long < 48940)) {
            retValDouble = 10 * no2Long - 489150;
        } else if ((no2Long > 48940) && (no2Long < 48987)) {
            retValDouble = 1.0638 * no2Long - 51814;
        } else if ((no2Long > 48987)) {
            retValDouble = 0.006 * no2Long;
        }
        if (retValDouble != 0) {
            retVal = (int) (retValDouble / 10.0);
        }
        return retVal;
    }

    /** Running sum and count, for averages. */
    static class Avg {
        double sum;
        int n;

        void add(double v) {
            sum += v;
            n++;
        }

        double value() {
            return n == 0 ? 0 : round2(sum / n);
        }
    }

    /**
     * GET -> {"peekValue":int, "overThreshold":int (minutes), "totalTime":int (s),
     * "activityTime":[{"activity","time"(s)}], "no2AvgByHour":[{"hour","no2"}] x24,
     * "dailyNo2AvgByHour":[...] x24, "no2AvgByActivity":[{"activity","no2"}],
     * "dailyNo2AvgByActivity":[same activities, same order]}.
     *
     * Time is measured between consecutive points of a trip and counted for the earlier point's
     * activity (and as over threshold when that point's pollution level is above
     * NO2_THRESHOLD_HIGH). Hours and "today" are in the server's time zone.
     */
    synchronized Reply dashboard(String token) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrowStart = cal.getTimeInMillis();

        double peek = 0;
        boolean anyNo2 = false;
        long overThresholdMs = 0;
        long totalMs = 0;
        Map<String, Long> activityMs = new LinkedHashMap<String, Long>();
        for (String a : DASHBOARD_TIME_ACTIVITIES) {
            activityMs.put(a, 0L);
        }
        Avg[] byHour = new Avg[24];
        Avg[] dailyByHour = new Avg[24];
        for (int h = 0; h < 24; h++) {
            byHour[h] = new Avg();
            dailyByHour[h] = new Avg();
        }
        Map<String, Avg> byActivity = new HashMap<String, Avg>();
        Map<String, Avg> dailyByActivity = new HashMap<String, Avg>();
        Set<String> seenActivities = new LinkedHashSet<String>();
        Calendar pc = Calendar.getInstance();

        for (TripRec t : trips.values()) {
            if (t.owner != u) {
                continue;
            }
            List<Point> pts = t.sortedPoints();
            for (int i = 0; i < pts.size(); i++) {
                Point p = pts.get(i);
                String act = p.activity != null && ACTIVITY_CODES.contains(p.activity) ? p.activity : null;
                if (i + 1 < pts.size()) {
                    long dt = Math.max(0, pts.get(i + 1).time - p.time);
                    totalMs += dt;
                    if (act != null) {
                        Long prev = activityMs.get(act);
                        activityMs.put(act, (prev == null ? 0 : prev) + dt);
                    }
                    if (p.no2 != null && pollutionLevel(p.no2) > NO2_THRESHOLD_HIGH) {
                        overThresholdMs += dt;
                    }
                }
                if (p.no2 == null) {
                    continue;
                }
                if (!anyNo2 || p.no2 > peek) {
                    peek = p.no2;
                    anyNo2 = true;
                }
                pc.setTimeInMillis(p.time);
                int hour = pc.get(Calendar.HOUR_OF_DAY);
                boolean today = p.time >= todayStart && p.time < tomorrowStart;
                byHour[hour].add(p.no2);
                if (today) {
                    dailyByHour[hour].add(p.no2);
                }
                if (act != null) {
                    seenActivities.add(act);
                    avgOf(byActivity, act).add(p.no2);
                    if (today) {
                        avgOf(dailyByActivity, act).add(p.no2);
                    }
                }
            }
        }

        JsonObject o = new JsonObject();
        o.addProperty("peekValue", Math.round(peek));
        o.addProperty("overThreshold", overThresholdMs / 60000);
        o.addProperty("totalTime", totalMs / 1000);
        JsonArray activityTime = new JsonArray();
        for (Map.Entry<String, Long> e : activityMs.entrySet()) {
            JsonObject a = new JsonObject();
            a.addProperty("activity", e.getKey());
            a.addProperty("time", e.getValue() / 1000);
            activityTime.add(a);
        }
        o.add("activityTime", activityTime);
        o.add("no2AvgByHour", hourArray(byHour));
        o.add("dailyNo2AvgByHour", hourArray(dailyByHour));
        // Same activities in the same (fixed) order in both arrays: Dashboard pairs them by index.
        JsonArray allAct = new JsonArray();
        JsonArray dailyAct = new JsonArray();
        for (String a : ACTIVITY_CODES) {
            if (!seenActivities.contains(a)) {
                continue;
            }
            allAct.add(activityEntry(a, byActivity.get(a)));
            dailyAct.add(activityEntry(a, dailyByActivity.get(a)));
        }
        o.add("no2AvgByActivity", allAct);
        o.add("dailyNo2AvgByActivity", dailyAct);
        return new Reply(200, o);
    }

    private static Avg avgOf(Map<String, Avg> m, String key) {
        Avg a = m.get(key);
        if (a == null) {
            a = new Avg();
            m.put(key, a);
        }
        return a;
    }

    private static JsonArray hourArray(Avg[] avgs) {
        JsonArray arr = new JsonArray();
        for (int h = 0; h < avgs.length; h++) {
            JsonObject e = new JsonObject();
            e.addProperty("hour", h);
            e.addProperty("no2", avgs[h].value());
            arr.add(e);
        }
        return arr;
    }

    private static JsonObject activityEntry(String activity, Avg avg) {
        JsonObject e = new JsonObject();
        e.addProperty("activity", activity);
        e.addProperty("no2", avg == null ? 0 : avg.value());
        return e;
    }
}
