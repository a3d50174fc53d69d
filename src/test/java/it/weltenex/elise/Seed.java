package it.weltenex.elise;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.*;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.net.*;
import java.nio.charset.StandardCharsets;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.model.*;
import server.EliseServer;

/**
 * Seeds the server replacement with the requests the app itself sends (same bodies, built from the
 * app's models), and opens the home screen of a registered, scanned and paired user.
 */
final class Seed {

    private final String api;
    final String token;

    Seed(EliseServer server) throws Exception {
        this(server, "mario@example.it", "1234");
    }

    /** Registers a user as RegistrationActivity does; token is the one the server issued. */
    Seed(EliseServer server, String email, String pin) throws Exception {
        api = "http://localhost:" + server.port() + "/api/";
        JsonObject body = new JsonObject();
        body.add("registration", new Gson().toJsonTree(new RegistrationBean(email, "35", pin)));
        token = JsonParser.parseString(call("POST", "registration", body.toString(), 201))
                .getAsJsonObject().get("accessToken").getAsString();
    }

    int startTrip() throws Exception {
        return get("trip/start").get("tripId").getAsInt();
    }

    JsonObject get(String path) throws Exception {
        return JsonParser.parseString(call("GET", path, null, 200)).getAsJsonObject();
    }

    void endTrip(int tripId) throws Exception {
        call("POST", "trip/end/" + tripId, null, 200);
    }

    /** One position data as PositionDataServerManager sends it; no2 null = no sensor reading. */
    void point(int tripId, long time, double lat, double lng, String activity, Integer no2) throws Exception {
        EnrichLocation location = new EnrichLocation();
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTimestamp(time);
        PersonalActivity act = new PersonalActivity();
        act.setFinalActivity(activity);
        act.setFinalConfidence(80);
        PositionData data = new PositionData(tripId, location, act, new Sensor("ELISE-0001", 21.0, 40, no2, 4000));
        call("POST", "positiondata", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .toJson(new GenericSendBox<>(data), GenericSendBox.class), 201);
    }

    private String call(String method, String path, String body, int expected) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Token token=" + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != expected) throw new AssertionError(path + " -> " + c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The preferences of a user who registered, scanned the sensor and paired it; then EliseActivity. */
    ActivityController<EliseActivity> home() {
        paired();
        return Robolectric.buildActivity(EliseActivity.class).setup();
    }

    /** What registration, the QR code of sensor ELISE-0001 and pairing leave stored. */
    void paired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("registration", false).putString("token", token).putBoolean("validToken", true)
                .putBoolean("qrCode", true).putString("result_qr_code", "ELISE-0001").putBoolean("paired", true).commit();
    }
}
