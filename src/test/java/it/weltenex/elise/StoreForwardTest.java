package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Collections;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.implementation.EliseApplication;
import it.weltenex.elise.model.EnrichLocation;
import it.weltenex.elise.model.OperationalPositionData;
import it.weltenex.elise.model.PersonalActivity;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.services.UnsentPositionDataService;

/** Store and forward. */
public class StoreForwardTest extends SensorTestBase {

    @Test
    public void tripLeftWithUnsentDataIsQueuedAtStartSentAgainAndEnded() throws Exception {
        registeredAndPaired();
        int tripId = seed.startTrip();
        // The process died during an offline trip: its sample is stored (as SaveToDb stores it,
        // the upload having failed), the trip id is still kept, and no queue entry was made.
        EnrichLocation location = new EnrichLocation();
        location.setLatitude(45.47);
        location.setLongitude(9.19);
        location.setTimestamp(System.currentTimeMillis());
        OperationalPositionData sample = new OperationalPositionData(tripId, location,
                new PersonalActivity("WLK", 80, Collections.emptyList()), new Sensor(SENSOR, 21.5, 45, 30000, 3950));
        db(() -> { database().addPositionData(sample); return null; });
        prefs().edit().putInt("tripId", tripId).commit();

        // The next process start.
        EliseApplication.getInstance().onCreate();
        for (String key : CoreActivity.P.stringPropertyNames()) {
            CoreActivity.P.setProperty(key, CoreActivity.P.getProperty(key).replace("localhost:8089", "localhost:" + server.port()));
        }
        assertEquals(tripId, (int) db(() -> database().getAllUnsentTrip().get(0).getTripId()));

        launchHome();
        startedService(UnsentPositionDataService.class);
        waitFor(() -> serverPoints(tripId).size() == 1);
        JsonObject point = serverPoints(tripId).get(0).getAsJsonObject();
        assertEquals(30000, point.get("no2").getAsInt());
        assertEquals("WLK", point.get("activity").getAsString());
        // END_TRIP with tripUnsent answered 200: trip id, queue entry and local rows are gone.
        waitFor(() -> prefs().getInt("tripId", -1) == -1);
        assertTrue(db(() -> database().getAllUnsentTrip().isEmpty()));
        assertTrue(db(() -> database().getAllPositionData().isEmpty()));
    }
}
