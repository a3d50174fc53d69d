/*
 * Checks the real-time screen against fixes handed straight to LocationService and readings stored
 * as JSON in preferences. Setup clears static state left by earlier tests and opens a paired
 * user's home. fix builds the service the home started on its first call, then pushes a location
 * and idles the main looper so the screen redraws. The map gets a marker for each fix.
 * Temperature, humidity and the pollution semaphore show the stored reading while a trip is in
 * progress, meaning moving is set and ReadSensorService is reported running, and show dashes when
 * the app is not moving.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.gson.Gson;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import it.weltenex.elise.activities.*;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.services.*;

/** Real-time position. */
public class RealTimeTest extends JobTestBase {

    private Application app;
    private EliseActivity home;
    private LocationService locationService;

    @Before
    public void openHome() throws Exception {
        // Static fields outlive a single test, so the activity reference and LocationService's
        // private static currentLocation are cleared; a fix from an earlier test would otherwise
        // already put a marker on the map.
        RealTimeActivity.reference = null;
        Field current = LocationService.class.getDeclaredField("currentLocation");
        current.setAccessible(true);
        current.set(null, null);
        app = RuntimeEnvironment.getApplication();
        home = new Seed(server).home().get();
    }

    /** Creates the LocationService that the home screen started, then hands it a fix as the fused provider would. */
    private void fix(double lat, double lng) {
        if (locationService == null) {
            Intent started;
            // Discards started-service intents in the order they were started until it reaches the
            // one for LocationService, which is then used to build the service as the system
            // would.
            while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                    .equals(LocationService.class.getName())) { }
            // Built only on the first call in a test; later fixes reach the same instance the open
            // screen is already following.
            locationService = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
        }
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        locationService.onLocationChanged(location);
        // Idling the main looper runs whatever the fix queued there, so the assertions that follow
        // see the redrawn screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RealTimeActivity openRealTime() throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.real_time_activity));
        Intent intent = nextStartedActivity();
        assertEquals(RealTimeActivity.class.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    private static GoogleMap map(RealTimeActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String text(RealTimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int semaphore(RealTimeActivity activity) {
        // The semaphore colour is read back as the drawable resource the ImageView's image was
        // created from.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_semaphore)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Only no2 changes between calls; the reading is stored as the Gson JSON of a Sensor under
     * sensorJson, replacing the previous one.
     */
    private void sensorRead(int no2) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sensorJson", new Gson().toJson(new Sensor("ELISE-0001", 21.5, 40, no2, 4000), Sensor.class)).apply();
    }

    @Test
    public void mapShowsLastFixAndSensorReadingsWhileMoving() throws Exception {
        fix(45.0703, 7.6869);
        // A trip in progress: the sensor service runs and its last reading is stored.
        EliseActivity.moving = true;
        ActivityManager.RunningServiceInfo sensorService = new ActivityManager.RunningServiceInfo();
        sensorService.service = new ComponentName(app, ReadSensorService.class);
        // Reports ReadSensorService as the only running service, as the activity manager would
        // during a trip.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(sensorService));
        sensorRead(50000);

        RealTimeActivity realTime = openRealTime();
        GoogleMap map = map(realTime);
        assertEquals(1, map.getMarkers().size());
        assertEquals(45.0703, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The camera is not centred on the marker: its target lies north of the marker's latitude
        // by a fixed offset.
        assertEquals(45.0703 + 0.004115, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(map.getMarkers().get(0), map.getInfoWindowMarker());
        assertEquals("21.5\u00B0", text(realTime, R.id.txt_temperature));
        assertEquals("40%", text(realTime, R.id.txt_humidity));
        // With no2 at 50000 the semaphore is red; below, 48500 gives yellow and 20000 green, so
        // the colour thresholds lie between these values.
        assertEquals(R.drawable.semaphore_red_img, semaphore(realTime));
        assertEquals("Viaggio in corso. Dati aggiornati in tempo reale", text(realTime, R.id.txt_ultimo_aggiornamento_dati_sensore));

        // Each new fix moves the marker and redraws the window with the last reading.
        sensorRead(48500);
        fix(45.0710, 7.6880);
        assertEquals(45.0710, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.semaphore_yellow_img, semaphore(realTime));
        sensorRead(20000);
        fix(45.0720, 7.6890);
        assertEquals(R.drawable.semaphore_green_img, semaphore(realTime));
    }

    @Test
    public void withoutFixToastAndWithoutTripDashes() throws Exception {
        RealTimeActivity realTime = openRealTime();
        // No fix yet: the map has no marker and the not-recognised toast is the latest one.
        assertEquals(0, map(realTime).getMarkers().size());
        assertEquals(app.getString(R.string.realTimeNorRecognized), ShadowToast.getTextOfLatestToast());

        // Not moving: a stored reading is not shown.
        sensorRead(50000);
        // The fix still adds the marker, while the stored 50000 reading is not shown because
        // moving was never set.
        fix(45.0703, 7.6869);
        assertEquals(1, map(realTime).getMarkers().size());
        assertEquals("-", text(realTime, R.id.txt_temperature));
        assertEquals("-", text(realTime, R.id.txt_humidity));
        assertEquals(R.drawable.semaphore_grey_img, semaphore(realTime));
        assertEquals("Incomincia a muoverti per avere informazioni circa l'inquinamento intorno a te",
                text(realTime, R.id.txt_ultimo_aggiornamento_dati_sensore));
    }
}
