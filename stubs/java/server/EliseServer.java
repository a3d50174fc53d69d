/*
 * Replacement for the Elise app's backend, which cannot be had here. It was written only from
 * the requests the app makes (implementation/ServerManager.java, PositionDataServerManager.java)
 * and from the code that reads the replies. It keeps everything in memory and computes every
 * answer from the data it was sent: users, tokens, trips and position data.
 *
 * It holds only what this app calls, in the form the app sends it, and answers only the status
 * codes and fields the app reads; replies the app does not read carry no body. Endpoints (all
 * under /api, as in src/main/assets/production.properties); all but registration, login and the
 * preview need "Authorization: Token token=X", else 401:
 *   POST /api/registration              {"registration":{"email","imei","pin"}} -> 201 {"accessToken"} / 422
 *   POST /api/login                     {"login":{"email","imei","pin"}}        -> 201 {"accessToken"} / 401
 *   GET  /api/token                                                             -> 200 / 401
 *   POST /api/qrcode                    {"QRCode":"ELISE-0001"}                 -> 200 / 404
 *   GET  /api/trip/start                                                        -> 200 {"tripId"}
 *   POST /api/trip/end/<tripId>                                                 -> 200 / 404
 *   POST /api/positiondata              {"positionData":{...}}                  -> 201
 *   GET  /api/trips?from=N                                                      -> 200 {"trip":[...]}
 *   GET  /api/trip/positiondata/<tripId>                                        -> 200 {"tripId","dataPoints":[...]}
 *   GET  /api/dashboard                                                         -> 200 {...}
 *   GET  /api/trip/preview/<tripId>/<n>.png  (URL given in the trip list)        -> 200 image/png
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

        User(String email, String pin) {
            this.email = email;
            this.pin = pin;
        }
    }

    static class Point {
        long time;
        Double lat;
        Double lng;
        Double no2;
        String activity;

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
        final List<Point> points = new ArrayList<Point>();

        TripRec(int id, User owner, long startedAt) {
            this.id = id;
            this.owner = owner;
            this.startedAt = startedAt;
        }

        List<Point> sortedPoints() {
            List<Point> copy = new ArrayList<Point>(points);
            Collections.sort(copy, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    return Long.compare(a.time, b.time);
                }
            });
            return copy;
        }
    }

    /** A reply: status plus either a JSON body, raw bytes or no body. */
    static class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status) {
            this(status, new byte[0], "text/plain");
        }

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
    private int nextTripId = 1;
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
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500);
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

    /** Routes by path only: the app calls each endpoint with one method (see the header). */
    private Reply route(HttpExchange ex) throws IOException {
        String[] seg = ex.getRequestURI().getPath().split("/");
        // seg[0] is "" because the path starts with '/'.
        if (seg.length < 3 || !seg[1].equals("api")) {
            return new Reply(404);
        }
        String name = seg[2];
        if (seg.length == 3) {
            switch (name) {
                case "registration":
                    return register(readJson(ex));
                case "login":
                    return login(readJson(ex));
                case "token":
                    return tokenValidity(token(ex));
                case "qrcode":
                    return checkQrCode(token(ex), readJson(ex));
                case "positiondata":
                    return positionData(token(ex), readJson(ex));
                case "trips":
                    return tripList(token(ex), query(ex, "from"), host(ex));
                case "dashboard":
                    return dashboard(token(ex));
                default:
                    return new Reply(404);
            }
        }
        if (name.equals("trip")) {
            String what = seg[3];
            if (what.equals("start") && seg.length == 4) {
                return startTrip(token(ex));
            }
            if (what.equals("end") && seg.length == 5) {
                return endTrip(token(ex), tripIdOf(seg[4]));
            }
            if (what.equals("positiondata") && seg.length == 5) {
                return tripPositionData(token(ex), tripIdOf(seg[4]));
            }
            if (what.equals("preview") && seg.length == 6) {
                return preview(tripIdOf(seg[4]));
            }
        }
        return new Reply(404);
    }

    private static Reply unauthorized() {
        return new Reply(401);
    }

    private static Integer tripIdOf(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The token of "Authorization: Token token=X", as the app sends it, or null. */
    private static String token(HttpExchange ex) {
        String value = ex.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith(TOKEN_PREFIX) ? value.substring(TOKEN_PREFIX.length()) : null;
    }

    private static String host(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("Host");
    }

    /** The value of the app's only query parameter (?from=N), or null. */
    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        return q != null && q.startsWith(key + "=") ? q.substring(key.length() + 1) : null;
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject objectField(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String stringField(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Double numberField(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsDouble() : null;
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
        String email = stringField(reg, "email");
        String pin = stringField(reg, "pin");
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (usersByEmail.containsKey(key)) {
            return new Reply(422);
        }
        User u = new User(email.trim(), pin);
        usersByEmail.put(key, u);
        String token = newToken();
        usersByToken.put(token, u);
        return new Reply(201, tokenReply(token));
    }

    /** {"login":{"email","imei","pin"}} -> 201 {"accessToken"} (new token); else 401. */
    synchronized Reply login(JsonObject body) {
        JsonObject login = objectField(body, "login");
        String email = stringField(login, "email");
        String pin = stringField(login, "pin");
        User u = usersByEmail.get(email.trim().toLowerCase(Locale.ROOT));
        // ServerManager's login branch has no 404 case: an unknown e-mail is a 401 too.
        if (u == null || !u.pin.equals(pin)) {
            return unauthorized();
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
        return u == null ? unauthorized() : new Reply(200);
    }

    /** {"QRCode":"ELISE-0001"} -> 200 if the sensor is known, 404 otherwise. */
    synchronized Reply checkQrCode(String token, JsonObject body) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        return new Reply(KNOWN_SENSORS.contains(stringField(body, "QRCode")) ? 200 : 404);
    }

    // ---------------------------------------------------------------- trips

    synchronized Reply startTrip(String token) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        TripRec t = new TripRec(nextTripId++, u, System.currentTimeMillis());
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
        return new Reply(tripOf(u, tripId) == null ? 404 : 200);
    }

    /**
     * {"positionData":{"tripId":n,"location":{"latitude","longitude","timestamp",...},
     * "activity":{"finalActivity",...},"sensorData":{"no2",...}}} -> 201, stored under its trip.
     */
    synchronized Reply positionData(String token, JsonObject body) {
        User u = userOf(token);
        if (u == null) {
            return unauthorized();
        }
        JsonObject item = objectField(body, "positionData");
        TripRec t = tripOf(u, item.get("tripId").getAsInt());
        if (t == null) {
            return new Reply(404);
        }
        t.points.add(parsePoint(item));
        return new Reply(201);
    }

    /** The fields of a position data that are read back: location, activity code and NO2. */
    private static Point parsePoint(JsonObject item) {
        Point p = new Point();
        JsonObject loc = objectField(item, "location");
        p.lat = numberField(loc, "latitude");
        p.lng = numberField(loc, "longitude");
        p.time = numberField(loc, "timestamp").longValue();
        p.activity = stringField(objectField(item, "activity"), "finalActivity");
        p.no2 = numberField(objectField(item, "sensorData"), "no2");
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
        int from = Integer.parseInt(fromParam);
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
            o.addProperty("preview", "http://" + host + "/api/trip/preview/" + t.id + "/" + pts.size() + ".png");
            arr.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("trip", arr);
        return new Reply(200, reply);
    }

    /**
     * The app's image loader sends no Authorization header, so the preview URL needs no token. It
     * names the trip and ends with the point count: ImageLoader caches by the URL's hash, and a
     * cached image is not reused for another trip or after the trip has grown.
     */
    synchronized Reply preview(Integer tripId) {
        TripRec t = tripId == null ? null : trips.get(tripId);
        if (t == null) {
            return new Reply(404);
        }
        try {
            return new Reply(200, drawPreview(t.sortedPoints()), "image/png");
        } catch (IOException e) {
            return new Reply(500);
        }
    }

    static byte[] drawPreview(List<Point> sorted) throws IOException {
        int size = PREVIEW_SIZE;
        int margin = 8;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF4F4F0));
        g.fillRect(0, 0, size, size);

        List<Point> pts = new ArrayList<Point>();
        for (Point p : sorted) {
            if (p.hasLocation()) {
                pts.add(p);
            }
        }
        if (pts.size() > 1) {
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
            Path2D.Double path = new Path2D.Double();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < xs.length; i++) {
                path.lineTo(xs[i], ys[i]);
            }
            g.setColor(new Color(0x1E6FD9));
            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path);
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
            return new Reply(404);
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
        } else if ((no2Long >= 28000) && (no2Long < 46184)) {
            retValDouble = 0.00275 * no2Long - 77;
        } else if ((no2Long >= 46184) && (no2Long < 48191)) {
            retValDouble = 0.0249 * no2Long - 1100;
        } else if ((no2Long >= 48191) && (no2Long < 48704)) {
            retValDouble = 0.0975 * no2Long - 4597;
        } else if ((no2Long >= 48704) && (no2Long < 48935)) {
            retValDouble = 0.2164 * no2Long - 10392;
        } else if ((no2Long >= 48935) && (no2Long < 48940)) {
            retValDouble = 10 * no2Long - 489150;
        } else if ((no2Long >= 48940) && (no2Long < 48987)) {
            retValDouble = 1.0638 * no2Long - 51814;
        } else if ((no2Long >= 48987)) {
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
