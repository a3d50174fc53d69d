/*
 * Walks trips through the app's services under Robolectric. The home screen starts
 * LocationService, and simulated GPS fixes, with activity recognition reporting a vehicle, make
 * START_TRIP store a tripId. ReadSensorService writes a read command to a fake Bluetooth sensor
 * and stores its reply, and ReadDataBufferService uploads each point or keeps it in the database
 * when offline. Idling the main looper for the end-trip interval ends the trip and clears tripId.
 * The fields tripId, fixes and home carry state between the helpers within one test.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadDataBufferService;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.timer.SensorBatteryTimer;

/** Record a trip. */
public class RecordTripTest extends SensorTestBase {

    /**
     * Id of the first trip, compared with the id a later trip receives.
     */
    private int tripId;
    /**
     * Fixes sent so far in this test, kept across helper calls so that each fix lies further north
     * than the one before.
     */
    private int fixes;
    private ActivityController<EliseActivity> home;

    @Test
    public void fixesStartTripSensorDataIsUploadedAndTimerEndsTrip() throws Exception {
        // The returned stream holds the bytes the app wrote to the sensor; all available bytes are
        // read at once and must be exactly the read command.
        InputStream commands = startTripAndReadSensor();
        byte[] sent = new byte[commands.available()];
        commands.read(sent);
        assertEquals("*D+", new String(sent, "US-ASCII"));
        // The 30000 in the scripted reply reaches the stored reading as its no2 value.
        assertTrue(prefs().getString("sensorJson", null).contains("\"no2\":30000"));

        // Each service goes to the foreground when started with the action EliseActivity gives it.
        assertNotNull(shadowOf(startedService(ReadDataBufferService.class)).getLastForegroundNotification());
        waitFor(() -> serverPoints(tripId).size() > 0);
        JsonObject point = serverPoints(tripId).get(0).getAsJsonObject();
        assertEquals(30000, point.get("no2").getAsInt());
        assertEquals("VHL", point.get("activity").getAsString());
        // The uploaded point carries the last of the four fixes: 45.463 + 4 × 0.001 = 45.467.
        assertEquals(45.467, point.get("lat").getAsDouble(), 1e-6);
        // The server answered 201: the stored copy is deleted.
        waitFor(() -> db(() -> database().getAllPositionData().isEmpty()));

        tripTimerFinishes();
        // After the timer the app forgets the trip by clearing tripId; with every point uploaded,
        // no unsent trip is recorded.
        waitFor(() -> prefs().getInt("tripId", -1) == -1);
        assertFalse(EliseActivity.moving);
        assertTrue(db(() -> database().getAllUnsentTrip().isEmpty()));
    }

    @Test
    public void dataLeftUnsentWhenOfflineKeepsTheTripAsUnsent() throws Exception {
        startTripAndReadSensor();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the buffer service cannot upload, so the point stays in the local
        // database.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        startedService(ReadDataBufferService.class);
        // Waits until exactly one point is stored for this trip before the trip is ended.
        waitFor(() -> db(() -> database().getPositionDataCountPerTrip(tripId)) == 1);

        tripTimerFinishes();
        // Ending a trip that still has stored points records it as an unsent trip; the point
        // itself is kept too.
        waitFor(() -> !db(() -> database().getAllUnsentTrip()).isEmpty());
        assertEquals(tripId, db(() -> database().getAllUnsentTrip().get(0).getTripId()).intValue());
        assertEquals(1, (int) db(() -> database().getPositionDataCountPerTrip(tripId)));
        assertFalse(EliseActivity.moving);
        // Nothing from this trip reached the server.
        assertTrue(serverPoints(tripId).size() == 0);
    }

    @Test
    public void aSecondTripStartsAfterTheTimerEndedTheFirst() throws Exception {
        startTripAndReadSensor();
        startedIntent(ReadDataBufferService.class);
        // Both services are reported running while the first trip lasts; the empty call after the
        // timer reports none.
        running(ReadSensorService.class, ReadDataBufferService.class);
        tripTimerFinishes();
        waitFor(() -> prefs().getInt("tripId", -1) == -1);
        // The system has stopped both services; three more fixes start the next trip.
        running();

        // This time three fixes are enough to start a trip, and its id must differ from the first
        // one.
        assertNotEquals(tripId, fixesUntilATripStarts(3));
        startedIntent(ReadSensorService.class);
        startedIntent(ReadDataBufferService.class);
        // A new end-trip timer exists for the new trip.
        assertNotNull(EliseActivity.endTripTimer);
    }

    @Test
    public void aTripStartsAfterTheHomeScreenWasClosedDuringOne() throws Exception {
        startTripAndReadSensor();
        // Destroys the home screen mid-trip and opens it again; the helper then requires tripId to
        // read -1 before each of its fixes.
        home.pause().stop().destroy();
        launchHome();

        assertNotEquals(tripId, fixesUntilATripStarts(3));
    }

    @Test
    public void servicesRestartedOrStartedAgainRunOneTimerAndGoToTheForeground() throws Exception {
        registeredAndPaired();
        launchHome();
        // Threads alive before the services run are remembered, so the final check looks only at
        // timer threads started after this point.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        List<ServiceController<?>> again = new ArrayList<>();
        for (Intent intent : new Intent[]{EliseActivity.locationIntentService, EliseActivity.btIntentService,
                EliseActivity.rbIntentService, EliseActivity.upIntentService}) {
            // Each intent names its own service class, so one loop covers all four services.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The system restarts a sticky service, after its process was killed, with no intent.
            ServiceController<? extends Service> restarted = Robolectric.buildService(type).create();
            // A start with a null intent must still be handled and return START_STICKY.
            assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
            restarted.destroy();
            // Started twice, stopped, and started again in the same process.
            Robolectric.buildService(type, intent).create().startCommand(0, 1).startCommand(0, 2).destroy();
            again.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            // The failure message names the service whose fresh instance did not go to the
            // foreground.
            assertNotNull(type.getName(), shadowOf(again.get(again.size() - 1).get()).getLastForegroundNotification());
        }
        for (ServiceController<?> service : again) service.destroy();
        // No timer is left running.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    @Test
    public void aShortReplyIsNotStoredAndASensorThatDoesNotAnswerIsReleased() throws Exception {
        registeredAndPaired();
        BluetoothDevice sensor = pairedSensor();
        noBatteryReads();
        launchHome();
        // The sensor answers a read with too few fields.
        InputStream commands = sensorReplies(sensor, "D;3950;21.5+");
        // Created from the same device and SPP uuid, so the test can watch the connection close
        // once the read ends.
        BluetoothSocket socket = sensor.createRfcommSocketToServiceRecord(SPP);
        ServiceController<ReadSensorService> service =
                Robolectric.buildService(ReadSensorService.class, EliseActivity.btIntentService).create().startCommand(0, 1);
        // The three-byte read command was written and the socket closed, yet the reply with too
        // few fields stored no sensorJson.
        waitFor(() -> commands.available() >= 3 && !socket.isConnected());
        assertFalse(prefs().contains("sensorJson"));

        // Switched off and on again, it stays silent: the read is cancelled and the socket closed.
        ShadowBluetoothDevice.reset();
        InputStream next = sensorReplies(sensor, "");
        BluetoothSocket nextSocket = sensor.createRfcommSocketToServiceRecord(SPP);
        // A second start command on the running service triggers another read, this time against a
        // silent sensor.
        service.startCommand(0, 2);
        waitFor(() -> next.available() >= 3 && !nextSocket.isConnected());
        service.destroy();
    }

    /**
     * A battery timer that counts as running keeps initialisations from starting one: its battery
     * read would take the sensor socket's only reply.
     */
    private void noBatteryReads() {
        EliseActivity.sensorBatteryTimer = new SensorBatteryTimer(app) {
            @Override
            public boolean isRunning() {
                return true;
            }
        };
    }

    /** Registered, paired and in a car: four fixes start a trip, the sensor answers one read. */
    private InputStream startTripAndReadSensor() throws Exception {
        registeredAndPaired();
        BluetoothDevice sensor = pairedSensor();
        // Fine location permission is granted before the home screen starts, so simulated fixes
        // can reach LocationService.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        noBatteryReads();
        home = Robolectric.buildActivity(EliseActivity.class).setup();
        // Activity recognition reports in-vehicle at confidence 90; the uploaded point later
        // carries the activity VHL.
        recognised(DetectedActivity.IN_VEHICLE, 90);

        // Starts the LocationService the home screen asked for, so the simulated fixes are
        // delivered to it.
        startedService(LocationService.class);
        // The first fix only ends FIRSTSTART; three more reach MINLOCATIONCONFIDENCE.
        tripId = fixesUntilATripStarts(4);

        InputStream commands = sensorReplies(sensor, "D;3950;21.5;45;30000+");
        // ReadSensorService, started once the trip begins, must be in the foreground.
        assertNotNull(shadowOf(startedService(ReadSensorService.class)).getLastForegroundNotification());
        // Waits for the reply to be parsed and stored before handing the command stream back.
        waitFor(() -> prefs().getString("sensorJson", null) != null);
        return commands;
    }

    /** GPS fixes 111 m apart, one per location interval, until START_TRIP gives a trip id. */
    private int fixesUntilATripStarts(int count) throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < count; i++) {
            // No trip may start before the last of the requested fixes.
            assertEquals(-1, prefs().getInt("tripId", -1));
            // Each fix arrives one location interval after the previous one on the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EliseActivity.locationUpdateInterval));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Latitude rises by 0.001 for each fix in the test: the first four fixes give 45.464
            // to 45.467, and later calls continue from there.
            fix.setLatitude(45.463 + ++fixes * 0.001);
            fix.setLongitude(9.19);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The expected counter is taken before the fix is sent, so the wait ends only once the
            // service has counted this very fix.
            final int n = LocationService.onLocationConsecutive + 1;
            shadowOf(manager).simulateLocation(fix);
            waitFor(() -> LocationService.onLocationConsecutive == n);
        }
        // START_TRIP can answer after the last fix has been handled, so the test waits for tripId
        // here.
        waitFor(() -> prefs().getInt("tripId", -1) != -1);
        assertTrue(EliseActivity.moving);
        return prefs().getInt("tripId", -1);
    }

    /** The system's clock reaches the end of the trip timer that START_TRIP started. */
    private static void tripTimerFinishes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EliseActivity.countDownEndTripInterval));
    }
}
