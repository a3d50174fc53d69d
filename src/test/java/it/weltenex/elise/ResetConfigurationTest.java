/*
 * Checks the configuration reset from the home menu during a trip. Setup opens a paired user's
 * home, reports the four services as running, starts a trip through the app's own server call and
 * stores placeholder JSON readings. confirmReset then presses the dialog's positive button. A
 * reset clears the pairing data, stops every service, drops both timers, ends the trip and
 * restarts EliseActivity. A trip with unsent points is kept as unsent, and its tripId stays
 * stored.
 */
package it.weltenex.elise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

import it.weltenex.elise.activities.*;
import it.weltenex.elise.implementation.DatabaseManager;
import it.weltenex.elise.model.*;
import it.weltenex.elise.services.*;

/** Reset configuration. */
public class ResetConfigurationTest extends JobTestBase {

    /**
     * The four services that setup reports as running and that a reset must stop.
     */
    static final Class<?>[] SERVICES = {LocationService.class, ReadSensorService.class,
            ReadDataBufferService.class, UnsentPositionDataService.class};

    private Application app;
    private SharedPreferences prefs;
    private EliseActivity home;

    /** A paired user's home, every service running, a trip in progress (the app's START_TRIP). */
    @Before
    public void tripInProgress() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        home = new Seed(server).home().get();
        tripInProgress(app);
        // Placeholder readings, so the test can see the reset remove all three keys.
        prefs.edit().putString("sensorJson", "{}").putString("locationJson", "{}").putString("activityJson", "{}").apply();
    }

    static void tripInProgress(Application app) throws Exception {
        running(SERVICES);
        // START_TRIP is sent synchronously through the app's server manager, and moving is then
        // waited for.
        EliseActivity.serverManager.routeToServerSynchronous(CoreActivity.P.getProperty("ENDPOINT_START_TRIP"), null);
        waitFor(() -> EliseActivity.moving);
        // Drains the services started so far, so later checks see only what happens after setup.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    static Set<String> stoppedServices(Application app) {
        Set<String> stopped = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopped.add(intent.getComponent().getClassName());
        return stopped;
    }

    private void confirmReset() throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.configuration));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close before anything the reset did is checked.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void confirmedResetClearsPairingStopsAllAndEndsTheTrip() throws Exception {
        assertTrue(prefs.getInt("tripId", -1) > 0);
        confirmReset();

        for (String key : new String[]{"paired", "qrCode", "sensorJson", "locationJson", "activityJson"}) {
            assertFalse(key, prefs.contains(key));
        }
        Set<String> stopped = stoppedServices(app);
        for (Class<?> service : SERVICES) assertTrue(service.getName(), stopped.contains(service.getName()));
        // Both timers end up null, not merely cancelled.
        assertNull(EliseActivity.endTripTimer);
        assertNull(EliseActivity.sensorBatteryTimer);
        // The server took END_TRIP: its reply makes the app forget the trip.
        waitFor(() -> !prefs.contains("tripId"));
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(EliseActivity.class.getName(), again.getComponent().getClassName());
        // EliseActivity is restarted as a new task.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tripWithUnsentDataIsKeptAsUnsent() throws Exception {
        // A sample of the trip the server has not taken yet.
        int tripId = prefs.getInt("tripId", -1);
        DatabaseManager database = new DatabaseManager(app);
        // The point is stored locally but never uploaded, so the trip still has unsent data when
        // the reset runs.
        database.addPositionData(new OperationalPositionData(tripId, new EnrichLocation(), new PersonalActivity(), new Sensor()));
        confirmReset();

        assertEquals(1, database.getAllUnsentTrip().size());
        assertEquals(tripId, database.getAllUnsentTrip().get(0).getTripId());
        // Waits for EliseActivity to be restarted before checking that tripId is still stored.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(tripId, prefs.getInt("tripId", -1));
    }
}
