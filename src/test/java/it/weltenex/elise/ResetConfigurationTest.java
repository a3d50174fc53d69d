package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.DatabaseManager;
import it.weltenex.elise.model.EnrichLocation;
import it.weltenex.elise.model.OperationalPositionData;
import it.weltenex.elise.model.OperationalTrip;
import it.weltenex.elise.model.PersonalActivity;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadDataBufferService;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.services.UnsentPositionDataService;

/** Job 14: reset configuration. */
public class ResetConfigurationTest extends JobTestBase {

    static final Class<?>[] SERVICES = {LocationService.class, ReadSensorService.class,
            ReadDataBufferService.class, UnsentPositionDataService.class};

    private Application app;
    private SharedPreferences prefs;
    private EliseActivity home;

    /**
     * A paired user's home with every service running and a trip in progress (started by the
     * app's START_TRIP request), whose last readings are stored.
     */
    @Before
    public void tripInProgress() throws Exception {
        ActivityRecognitionService.database = null;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        home = new Seed(server).home().get();
        tripInProgress(app);
        prefs.edit().putString("sensorJson", "{}").putString("locationJson", "{}").putString("activityJson", "{}").apply();
    }

    static void tripInProgress(Application app) throws Exception {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : SERVICES) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        EliseActivity.serverManager.routeToServerSynchronous(CoreActivity.P.getProperty("ENDPOINT_START_TRIP"), null);
        Seed.await(() -> EliseActivity.moving);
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
        assertEquals(app.getString(R.string.utlDialogResetTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Seed.await(() -> !dialog.isShowing());
    }

    @Test
    public void confirmedResetClearsPairingStopsAllAndEndsTheTrip() throws Exception {
        int tripId = prefs.getInt("tripId", -1);
        assertTrue(tripId > 0);
        confirmReset();

        for (String key : new String[]{"paired", "qrCode", "sensorJson", "locationJson", "activityJson"}) {
            assertFalse(key, prefs.contains(key));
        }
        Set<String> stopped = stoppedServices(app);
        for (Class<?> service : SERVICES) assertTrue(service.getName(), stopped.contains(service.getName()));
        assertNull(EliseActivity.endTripTimer);
        assertNull(EliseActivity.sensorBatteryTimer);
        // The server took END_TRIP: its reply makes the app forget the trip.
        Seed.await(() -> !prefs.contains("tripId"));
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(EliseActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tripWithUnsentDataIsKeptAsUnsent() throws Exception {
        int tripId = prefs.getInt("tripId", -1);
        EnrichLocation location = new EnrichLocation();
        location.setLatitude(45.07);
        location.setLongitude(7.68);
        PersonalActivity activity = new PersonalActivity();
        activity.setFinalActivity("WLK");
        DatabaseManager database = new DatabaseManager(app);
        database.addPositionData(new OperationalPositionData(tripId, location, activity, new Sensor("ELISE-0001", 21.0, 40, 30000, 4000)));
        confirmReset();

        List<Integer> unsent = new ArrayList<>();
        for (OperationalTrip trip : database.getAllUnsentTrip()) unsent.add(trip.getTripId());
        assertEquals(List.of(tripId), unsent);
        Seed.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(tripId, prefs.getInt("tripId", -1));
        assertFalse(prefs.contains("paired"));
    }
}
