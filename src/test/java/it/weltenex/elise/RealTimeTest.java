package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.RealTimeActivity;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadSensorService;

/** Job 10: real-time position. */
public class RealTimeTest extends JobTestBase {

    private Application app;
    private EliseActivity home;
    private LocationService locationService;

    @Before
    public void openHome() throws Exception {
        RealTimeActivity.context = null;
        RealTimeActivity.reference = null;
        Field current = LocationService.class.getDeclaredField("currentLocation");
        current.setAccessible(true);
        current.set(null, null);
        app = RuntimeEnvironment.getApplication();
        home = new Seed(server).home().get();
    }

    /** The LocationService that the home screen started, created as the system would. */
    private void startLocationService() {
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(LocationService.class.getName())) { }
        locationService = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
    }

    /** A fix as the fused location provider hands it to the service. */
    private void fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        locationService.onLocationChanged(location);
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
        return shadowOf(((ImageView) activity.findViewById(R.id.img_semaphore)).getDrawable()).getCreatedFromResId();
    }

    private void sensorRead(int no2) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sensorJson", new Gson().toJson(new Sensor("ELISE-0001", 21.5, 40, no2, 4000), Sensor.class)).apply();
    }

    @Test
    public void mapShowsLastFixAndSensorReadingsWhileMoving() throws Exception {
        startLocationService();
        fix(45.0703, 7.6869, 1000000);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("locationJson", "").contains("45.0703"));

        // A trip in progress: the sensor service runs and its last reading is stored.
        EliseActivity.moving = true;
        ActivityManager.RunningServiceInfo sensorService = new ActivityManager.RunningServiceInfo();
        sensorService.service = new ComponentName(app, ReadSensorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(sensorService));
        sensorRead(50000);

        RealTimeActivity realTime = openRealTime();
        GoogleMap map = map(realTime);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(45.0703, marker.getPosition().latitude, 1e-9);
        assertEquals(7.6869, marker.getPosition().longitude, 1e-9);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(45.0703 + 0.004115, camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);
        assertEquals(marker, map.getInfoWindowMarker());
        assertEquals("21.5\u00B0", text(realTime, R.id.txt_temperature));
        assertEquals("40%", text(realTime, R.id.txt_humidity));
        assertEquals(R.drawable.semaphore_red_img, semaphore(realTime));
        assertEquals("Viaggio in corso. Dati aggiornati in tempo reale", text(realTime, R.id.txt_ultimo_aggiornamento_dati_sensore));

        // Each new fix moves the marker and redraws the window with the last reading.
        sensorRead(48500);
        fix(45.0710, 7.6880, 1030000);
        assertEquals(45.0710, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.semaphore_yellow_img, semaphore(realTime));
        sensorRead(20000);
        fix(45.0720, 7.6890, 1060000);
        assertEquals(R.drawable.semaphore_green_img, semaphore(realTime));
    }

    @Test
    public void withoutTripDashesAndWithoutFixToast() throws Exception {
        RealTimeActivity noFix = openRealTime();
        assertEquals(0, map(noFix).getMarkers().size());
        assertEquals(app.getString(R.string.realTimeNorRecognized), ShadowToast.getTextOfLatestToast());

        // Not moving: a stored reading is not shown.
        sensorRead(50000);
        startLocationService();
        fix(45.0703, 7.6869, 1000000);
        assertEquals(1, map(noFix).getMarkers().size());
        assertEquals("-", text(noFix, R.id.txt_temperature));
        assertEquals("-", text(noFix, R.id.txt_humidity));
        assertEquals(R.drawable.semaphore_grey_img, semaphore(noFix));
        assertEquals("Incomincia a muoverti per avere informazioni circa l'inquinamento intorno a te",
                text(noFix, R.id.txt_ultimo_aggiornamento_dati_sensore));
    }
}
