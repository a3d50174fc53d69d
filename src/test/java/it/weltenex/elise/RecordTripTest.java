package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.InputStream;
import java.time.Duration;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadDataBufferService;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.timer.SensorBatteryTimer;

/** Job 7: record a trip. */
public class RecordTripTest extends SensorJobTestBase {

    private int tripId;

    @Test
    public void fixesStartTripSensorDataIsUploadedAndTimerEndsTrip() throws Exception {
        InputStream commands = startTripAndReadSensor();
        byte[] sent = new byte[commands.available()];
        commands.read(sent);
        assertEquals("*D+", new String(sent, "US-ASCII"));
        assertTrue(prefs().getString("sensorJson", null).contains("\"no2\":30000"));

        // Each service goes to the foreground when started with the action EliseActivity gives it.
        assertNotNull(shadowOf(startedService(ReadDataBufferService.class)).getLastForegroundNotification());
        waitFor(() -> serverPoints(tripId).size() > 0);
        JsonObject point = serverPoints(tripId).get(0).getAsJsonObject();
        assertEquals(30000, point.get("no2").getAsInt());
        assertEquals("VHL", point.get("activity").getAsString());
        assertEquals(45.467, point.get("lat").getAsDouble(), 1e-6);
        // The server answered 201: the stored copy is deleted.
        waitFor(() -> db(() -> database().getAllPositionData().isEmpty()));

        tripTimerFinishes();
        waitFor(() -> prefs().getInt("tripId", -1) == -1);
        assertFalse(EliseActivity.moving);
        assertTrue(db(() -> database().getAllUnsentTrip().isEmpty()));
    }

    @Test
    public void dataLeftUnsentWhenOfflineKeepsTheTripAsUnsent() throws Exception {
        startTripAndReadSensor();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        startedService(ReadDataBufferService.class);
        waitFor(() -> db(() -> database().getPositionDataCountPerTrip(tripId)) == 1);

        tripTimerFinishes();
        waitFor(() -> !db(() -> database().getAllUnsentTrip()).isEmpty());
        assertEquals(tripId, db(() -> database().getAllUnsentTrip().get(0).getTripId()).intValue());
        assertEquals(1, (int) db(() -> database().getPositionDataCountPerTrip(tripId)));
        assertFalse(EliseActivity.moving);
        assertTrue(serverPoints(tripId).size() == 0);
    }

    /** Registered, paired and in a car: four fixes start a trip, the sensor answers one read. */
    private InputStream startTripAndReadSensor() throws Exception {
        registeredAndPaired();
        BluetoothDevice sensor = pairedSensor();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A battery timer that counts as running keeps initialisations from starting one: its
        // read (job 9) would take the sensor socket's only reply.
        EliseActivity.sensorBatteryTimer = new SensorBatteryTimer(app) {
            @Override
            public boolean isRunning() {
                return true;
            }
        };
        launchHome();
        recognised(DetectedActivity.IN_VEHICLE, 90);

        startedService(LocationService.class);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 1; i <= 4; i++) {
            // The first fix only ends FIRSTSTART; three more reach MINLOCATIONCONFIDENCE.
            assertEquals(-1, prefs().getInt("tripId", -1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EliseActivity.locationUpdateInterval));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.463 + i * 0.001);
            fix.setLongitude(9.19);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            final int n = i;
            waitFor(() -> LocationService.onLocationConsecutive == n);
        }
        waitFor(() -> prefs().getInt("tripId", -1) != -1);
        tripId = prefs().getInt("tripId", -1);
        assertTrue(EliseActivity.moving);

        InputStream commands = sensorReplies(sensor, "D;3950;21.5;45;30000+");
        assertNotNull(shadowOf(startedService(ReadSensorService.class)).getLastForegroundNotification());
        waitFor(() -> prefs().getString("sensorJson", null) != null);
        return commands;
    }

    /** The system's clock reaches the end of the trip timer that START_TRIP started. */
    private static void tripTimerFinishes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EliseActivity.countDownEndTripInterval));
    }
}
