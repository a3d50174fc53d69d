/*
 * Foreground service that keeps a fused-location client connected and republishes each fix.
 * onCreate checks for Google Play services, builds a GoogleApiClient and connects. onConnected
 * then starts high-accuracy updates at EliseActivity.locationUpdateInterval, with the minimum
 * displacement taken from the CoreActivity.P properties. Each fix goes through onLocationChanged,
 * which counts fixes toward a trip start, and then performOperations. That method stops or
 * restarts updates according to static flags that ActivityRecognitionService also writes, or
 * otherwise stores the fix as JSON in preferences and broadcasts it. Exceptions are recorded in
 * the database error table through storeErrors.
 */
package it.weltenex.elise.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.RealTimeActivity;
import it.weltenex.elise.implementation.DatabaseManager;
import it.weltenex.elise.model.EnrichLocation;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "LocationService";
    /**
     * Read from the FIRSTSTART property in onCreate; the first fix clears it and does not count
     * toward a trip.
     */
    public static boolean firstStart;
    public static LocationRequest locationRequest;
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Time of the last fix that reached the publishing branch of performOperations.
     */
    public static long mLastUpdateTimeLong;
    /**
     * performOperations restarts updates whenever this differs from currentUpdateInterval;
     * initialization sets both to the same value.
     */
    private static long requestedUpdateInterval;
    private static Location currentLocation = null;
    /**
     * True means location updates are wanted; ActivityRecognitionService sets it on the GPS path,
     * and this service acts on it in performOperations.
     */
    public static boolean locationUpdatesAreRequested = true;
    /**
     * True once updates have been asked of the fused provider, and cleared by stopLocationUpdates
     * and connection failure.
     */
    static boolean locationUpdatesAreActive = false;
    static boolean locationUpdatesFailed = false;
    private boolean notified = false;
    static Context ctx = null;
    /**
     * Incremented on every fix received.
     */
    public static int onLocationConsecutive = 0;
    private long currentUpdateInterval;
    private int currentLocationConfidence = 0; //Has to reach MINLOCATIONCONFIDENCE to request a new trip

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onDestroy() {
        Log.d("LOCATION SERVICE: ", "ON DESTROY LOCATION CALLED!!!");
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without properties, firstStart keeps its current static value.
        if (CoreActivity.P != null) {
            firstStart = Boolean.parseBoolean(CoreActivity.P.getProperty("FIRSTSTART"));
        }
        initialization();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only this action promotes the service to foreground. Id 101 keeps it separate from the
        // data buffer service's 102.
        // A sticky restart passes a null intent.
        if (intent != null && Constants.ACTION.STARTFOREGROUND_LOCATION_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "Received Start Foreground Intent ");
            // notified belongs to this instance, so a later start command does not post the
            // notification again, while a service started anew goes to the foreground again.
            if (!notified) {
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle("LocationService ")
                        .setContentText("Running in the Background")
                        .setSmallIcon(R.drawable.ic_launcher).build();
                // The flags keep the notification from being cleared by the user, and the minimum
                // priority keeps it unobtrusive.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.priority = Notification.PRIORITY_MIN;
                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE_LOCATION, notification);
                notified = true;
            }
        }
        // After the system kills the service, START_STICKY recreates it, so onCreate runs again
        // and reconnects the client.
        return Service.START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d("LOCATION SERVICE: ", "STOPPING SERVICE!!!");
        return super.stopService(name);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "on connected");
        // Every successful connection clears the failure flag, marks updates as active and wanted,
        // and replaces any previous request object.
        locationUpdatesFailed = false;
        locationUpdatesAreActive = true;
        locationUpdatesAreRequested = true;
        locationRequest = LocationRequest.create();
        startLocationUpdates(currentUpdateInterval);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before performOperations so the publishing branch sees the new fix.
        currentLocation = location;
        onLocationConsecutive++;
        Log.d(TAG, "Location received: {" + location.toString() + "}");
        // Counting runs only after the first fix and while EliseActivity.moving is false.
        if (!firstStart && !EliseActivity.moving) {
            //First check on confidence value
            currentLocationConfidence++;
            // Example with MINLOCATIONCONFIDENCE 3: the third counted fix resets the counter to 0
            // and calls the start-trip endpoint synchronously.
            if (currentLocationConfidence >= Integer.parseInt(CoreActivity.P.getProperty("MINLOCATIONCONFIDENCE"))) {
                //Let's get TripID
                currentLocationConfidence = 0;
                Log.d(TAG, "Let's start a new Trip!");
                Log.d(TAG, "Get TripID from server.....started");
                if (EliseActivity.serverManager != null)
                    EliseActivity.serverManager.routeToServerSynchronous(CoreActivity.P.getProperty("ENDPOINT_START_TRIP"), null);
            }
        } else if (firstStart) {
            firstStart = false;
        }
        performOperations();


        // The real-time view is refreshed only while RealTimeActivity.context is set.
        if (RealTimeActivity.context != null) {
            Log.d(TAG, "Lets' update the RealTimeActivity!");
            RealTimeActivity.reference.updateCustomView();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection has failed");
        // A failed connection marks updates inactive; no location updates start until onConnected
        // runs.
        locationUpdatesAreActive = false;
        locationUpdatesFailed = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initialization() {
        ctx = this;
        // Both intervals start equal, so the first fixes do not trigger an interval restart in
        // performOperations.
        locationUpdatesAreRequested = true;

        currentUpdateInterval = EliseActivity.locationUpdateInterval;
        requestedUpdateInterval = currentUpdateInterval;
        //Checking if Play Services are Available
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        // When Play services are unavailable, the client is never built or connected, so this
        // instance receives no fixes.
        if (resp != ConnectionResult.SUCCESS) {
            storeErrors(ctx, new Exception("No Google Play Installed!"));
            //No Google Play Installed
            // Only result codes 1 to 3 have their own message after google_play.
            CoreActivity.showToast(R.string.google_play + (resp >= 1 && resp <= 3 ? resp : 0), Toast.LENGTH_LONG);
            Log.d(TAG, "No Google Play Installed!");
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(ctx).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            Log.d(TAG, "Connecting..");
            mGoogleApiClient.connect();
        }
    }

    /**
     * The outer catch stores setup errors, such as a non-numeric MIN_DISTANCE property, while the
     * inner catch only logs a failure of the request call itself.
     */
    private void startLocationUpdates(long interval) {
        try {
            if (locationRequest == null) {
                locationRequest = LocationRequest.create();
            }
            //request the highest accuracy with the given update interval
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(interval);
            // The smallest displacement is in metres; moves shorter than MIN_DISTANCE produce no
            // fix.
            locationRequest.setSmallestDisplacement(Integer.parseInt(CoreActivity.P.getProperty("MIN_DISTANCE")));
            // Set before the request, so a request that throws still leaves the flag true.
            locationUpdatesAreActive = true;
            try {
                // Request location updates
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);

            } catch (Exception e) {
                Log.e(TAG, "Exception in startLocationUpdates during location setting parameter!");
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception in startLocationUpdates...let's store errors!");
            //let's store the exception in the database
            storeErrors(ctx, ex);
        }
    }

    /**
     * Runs only from onLocationChanged, so a flag change takes effect at the next fix. The
     * branches are checked in order: not wanted (stop if active), wanted but inactive (start),
     * interval changed (restart), no fix yet (nothing), else publish. A fix handled by one of the
     * restart branches is not published.
     */
    private void performOperations() {
        Log.d(TAG, "Perform Operations");
        Gson gson = new Gson();
        try {
            if (!locationUpdatesAreRequested) {
                if (locationUpdatesAreActive) {
                    Log.d(TAG, "Stopping locations");
                    stopLocationUpdates();
                }
            } else {
                if (locationUpdatesAreRequested && !locationUpdatesAreActive) {
                    Log.d(TAG, "Starting locations with interval " + currentUpdateInterval);
                    startLocationUpdates(currentUpdateInterval);
                } else if (requestedUpdateInterval != currentUpdateInterval) {
                    Log.d(TAG, "Changing interval from " + requestedUpdateInterval + " to " + currentUpdateInterval);
                    stopLocationUpdates();
                    // The requested interval is adopted before restarting, so the next comparison
                    // finds the two equal.
                    currentUpdateInterval = requestedUpdateInterval;
                    startLocationUpdates(currentUpdateInterval);
                } else if (currentLocation == null) {
                    Log.d(TAG, "no current location");
                } else {
                    mLastUpdateTimeLong = System.currentTimeMillis();
                    EnrichLocation enrichLocation = new EnrichLocation(mLastUpdateTimeLong, currentLocation);
                    String jsonLocation = gson.toJson(enrichLocation, EnrichLocation.class);

                    //Store the location, then broadcast it
                    if (EliseActivity.eliseActivityReference != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EliseActivity.eliseActivityReference);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("locationJson", jsonLocation);
                        editor.apply();

                        final Intent locationInfoIntent = new Intent("it.weltenex.elise.LocationChange.LOCATION_CHANGE_DATA");
                        locationInfoIntent.putExtra("LocationInfo", enrichLocation);
                        sendBroadcast(locationInfoIntent);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in performOperations...let's store errors!");
            //let's store the exception in the database
            storeErrors(ctx, e);

        }

    }

    public void stopLocationUpdates() {
        // Clearing the active flag lets performOperations start updates again the next time they
        // are wanted.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        locationUpdatesAreActive = false;
        Log.d(TAG, "Location Stopped");
    }

    /**
     * Uses the same database fallback as ActivityRecognitionService and records the message
     * together with the full stack trace.
     */
    private static void storeErrors(Context ctx, Exception ex) {
        Log.d(TAG, "Generic Error in onHandleIntent");
        DatabaseManager database = ActivityRecognitionService.getDatabase();
        if (database == null) {
            database = new DatabaseManager(ctx);
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stack = sw.toString();
        database.addError(ex.getMessage() + " from: " + stack);
    }

    public static void stopGoogleApiClient() {
        // Any exception, including one from a client that was never built, is only logged, and
        // currentLocation is cleared only when the disconnect succeeds.
        try {
            mGoogleApiClient.disconnect();
            currentLocation = null;
        } catch (Exception e) {
            Log.e(TAG, "Unable to disconnect from Google Play Service. ", e);
        }
    }
}
