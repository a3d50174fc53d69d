/*
 * Shows the user's last known location on a map, with a pin whose info window carries the latest
 * sensor readings. onCreate records this instance in static fields, obtains the map once and calls
 * updateCustomView. That method picks the status text from EliseActivity.moving and whether
 * ReadSensorService runs, then builds the pin and camera positions from LocationService's current
 * location and hands them to setUpMap. setUpMap moves the camera, replaces the map's markers with
 * a single pin, and installs a click listener and an info window adapter that reads the sensor
 * JSON saved in default shared preferences. The menu navigates to the other screens.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import it.weltenex.elise.R;
import it.weltenex.elise.model.PositionInfo;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.PhoneDevice;
import it.weltenex.elise.utility.Utility;

import java.util.Date;

/**
 * {@link Activity} Real Time Activity class
 * <p/>
 * A class that rapresents the Real Time activity
 */
public class RealTimeActivity extends CoreActivity {

    /**
     * Static handle to the latest instance, used to build intents and to reach preferences and
     * display metrics from the map callbacks.
     */
    public static Context context = null;
    public static RealTimeActivity reference = null;
    private final String TAG = getClass().getSimpleName();
    private GoogleMap mMap;
    /**
     * Camera target, 0.004115 degrees of latitude north of positionInfo; for a fix at latitude
     * 45.0 the camera aims at 45.004115 with the same longitude.
     */
    private PositionInfo positionCamera;
    private PositionInfo positionInfo;
    private TextView txt;
    private ImageButton img_button;
    /**
     * Parses the stored sensor JSON inside the info window adapter.
     */
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(it.weltenex.elise.R.layout.activity_real_time);

        context = this;

        reference = this;

        activityReference = this;

        txt = (TextView) findViewById(R.id.txt_ultimo_aggiornamento_dati_sensore);

        setDataActionBar("Posizione Corrente");

        // Must run before updateCustomView, because setUpMap uses mMap without checking it.
        setUpMapIfNeeded();

        // Aggiorna la vista; senza posizione updateCustomView mostra il toast realTimeNorRecognized
        updateCustomView();
    }

    /**
     * Aggiorna il messaggio e la mappa con la posizione corrente
     */
    public void updateCustomView() {

        // Cleared first so a call with no location does not reuse the previous fix.
        positionCamera = null;
        positionInfo = null;

        Location mLastLocation = LocationService.getCurrentLocation();
        // Both conditions are needed for the live-update text; moving while the service is stopped
        // still shows the prompt to start moving.
        if (EliseActivity.moving && Utility.isMyServiceRunning(ReadSensorService.class)) {
            txt.setText("Viaggio in corso. Dati aggiornati in tempo reale");
        } else {
            txt.setText("Incomincia a muoverti per avere informazioni circa l'inquinamento intorno a te");
        }

        // Without a fix setUpMap is skipped, so the map keeps whatever marker and camera it
        // already had.
        if (mLastLocation != null) {

            positionInfo = new PositionInfo(
                    new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), "My Position", new Date());

            positionCamera = new PositionInfo(
                    new LatLng(mLastLocation.getLatitude() + 0.004115, mLastLocation.getLongitude()), "Camera Position", new Date());

            setUpMap();
        } else {
            CoreActivity.showToast(it.weltenex.elise.R.string.realTimeNorRecognized, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(it.weltenex.elise.R.menu.menu_real_time, menu);
        // Returning true makes the menu visible.
        return true;
    }


    // Gestisce la selezione delle voci di menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case it.weltenex.elise.R.id.recognition_activity:

                Intent implEliseIntent = new Intent(context, EliseActivity.class);
                implEliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(implEliseIntent);

                return true;

            case it.weltenex.elise.R.id.diary:

                Intent tripListActivityIntent = new Intent(context, TripListActivity.class);
                tripListActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(tripListActivityIntent);

                return true;

            case R.id.configuration:

                // Handled in place: the configuration is reset through Utility without leaving
                // this screen.
                Utility.resetConfiguration(context);

                return true;

            case R.id.dashboard:

                Intent dashboardIntent = new Intent(context, Dashboard.class);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(dashboardIntent);

                return true;

            default:
                // Items not listed here are left to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once per instance, from onCreate; the map comes from the layout's map fragment and the
     * my-location layer is turned on.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(it.weltenex.elise.R.id.map)).getMap();
            mMap.setMyLocationEnabled(true);
        }
    }

    public void setUpMap() {

        // Zoom 15, north up, tilted 45 degrees, aimed at the camera point rather than at the pin
        // itself.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(positionCamera.getLatLng()).zoom(15)
                .bearing(0).tilt(45)
                .build();

        mMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));

        // Rendiamo cliccabile l'InfoWindow
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            PositionInfo pos = positionInfo;

            @Override
            public void onInfoWindowClick(Marker marker) {

            }

        });

        // Clearing before addMarker leaves exactly one marker on the map after each call.
        mMap.clear();


        // The pin sits at the real position and can be dragged; dragging does not change
        // positionInfo.
        final Marker marker = mMap.addMarker(new MarkerOptions()
                .position(positionInfo.getLatLng())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .draggable(true));

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            // Kept with the marker: a later updateCustomView without a location clears the field.
            PositionInfo camera = positionCamera;

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Each tap re-centres on the saved camera point; returning true consumes the tap,
                // which skips the map's default centring and info window, so showInfoWindow is
                // called by hand.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(camera.getLatLng()).zoom(15)
                        .bearing(0).tilt(45)
                        .build();

                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));

                marker.showInfoWindow();
                return true;

            }

        });


        // getInfoWindow supplies the whole window; since it never returns null, getInfoContents is
        // not consulted.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.custom_info_window, null);
                String no2 = null;
                String tmp = null;
                String umd = null;
                // Readings are shown only while moving and only once a sensorJson entry exists;
                // otherwise each value is shown as a dash.
                if (EliseActivity.moving){
                    String sensorJson = PreferenceManager.getDefaultSharedPreferences(context).getString("sensorJson", null);

                    if(sensorJson != null) {
                        Sensor sensor = gson.fromJson(sensorJson, Sensor.class);
                        no2 = sensor.getNo2().toString();
                        tmp = sensor.getTemperature().toString();
                        umd = sensor.getHumidity().toString();
                    }
                }

                if(no2 == null)
                    no2 = "-";

                // Temperature gets a degree sign and humidity a percent sign, so 21.5 and 40 read
                // as 21.5° and 40%; NO2 is shown as is.
                Utility.setDataInfoWindow(v,no2 , tmp != null ? tmp + "\u00B0" : "-", umd != null ? umd + "%" : "-");

                Boolean smartphone = PhoneDevice.checkDeviceIsSmartphone(context);

                // Per-density adjustments apply only to smartphones; other devices keep the view
                // as inflated.
                if(smartphone){

                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int density = metrics.densityDpi;

                    // Only exact bucket values match; a screen reporting another value, such as
                    // 420 dpi, reaches the log branch and keeps the unadjusted view.
                    if (density == DisplayMetrics.DENSITY_LOW){

                        PhoneDevice.densityLow(v);

                    } else if (density == DisplayMetrics.DENSITY_MEDIUM){

                        PhoneDevice.densityMedium(v);

                    } else if (density == DisplayMetrics.DENSITY_HIGH){

                        PhoneDevice.densityHigh(v);

                    } else if (density == DisplayMetrics.DENSITY_XHIGH){

                        PhoneDevice.densityXHigh(v);

                    } else if (density == DisplayMetrics.DENSITY_XXHIGH){

                        PhoneDevice.densityXXHigh(v);

                    } else if (density == DisplayMetrics.DENSITY_XXXHIGH){

                        PhoneDevice.densityXXXHigh(v);

                    } else { Log.d(TAG, "Screen NOT FOUND"); }

                }

                // A new view is inflated each time the window is drawn, so the readings are reread
                // from preferences on every refresh.
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {

                return null;
            }

        });

        // Opened right away so the readings appear without tapping the pin.
        marker.showInfoWindow();

    }

}
