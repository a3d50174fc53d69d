/*
 * Connects to Google Play Services activity recognition and has the updates delivered to
 * ActivityRecognitionService through a PendingIntent. The constructor creates that PendingIntent,
 * startActivityRecognitionScan checks that Play Services is available and starts an asynchronous
 * connect, and onConnected sets the service's thresholds and then requests updates.
 * stopActivityUpdate removes the updates and disconnects. The client, the PendingIntent and the
 * connection flag are static, so the constructor must run before a scan starts, and
 * stopActivityUpdate can be called without an instance.
 */
package it.weltenex.elise.implementation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;

public class ActivityRecognitionScan implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ActivityRecognitionScan";

    /**
     * Replaced on every startActivityRecognitionScan call, so stopActivityUpdate and
     * requestActivityUpdatesWithInterval always act on the most recently built client.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until an instance is constructed; while it is null,
     * requestActivityUpdatesWithInterval does nothing.
     */
    public static PendingIntent mActivityRecognitionPendingIntent = null;
    /**
     * True only from onConnected until stopActivityUpdate.
     */
    private static boolean connected = false;

    private Context context;

    public static boolean isConnected() {
        return connected;
    }

    public ActivityRecognitionScan(Context ctx) {
        this.context = ctx;
        Intent i = new Intent(this.context, ActivityRecognitionService.class);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same service and request
        // code 0 before making a new one, so only the PendingIntent from the newest instance still
        // delivers.
        mActivityRecognitionPendingIntent =
                PendingIntent.getService(
                        this.context,
                        0,
                        i,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );
    }

    public void startActivityRecognitionScan() {
        // Stays false until onConnected runs, so after a failed or pending connect
        // stopActivityUpdate only disconnects the client.
        connected = false;
        try {
            // Availability is checked before building a client, so no connect is attempted without
            // a usable Play Services.
            int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resp != ConnectionResult.SUCCESS) {
                // Toast message id is offset by the Google Play Services result code; only codes 1
                // to 3 have their own message, the others show the general one
                CoreActivity.showToast(2131623953 + (resp >= 1 && resp <= 3 ? resp : 0), Toast.LENGTH_LONG);
                Log.d(TAG, "No Google Play Installed!");
            } else {
                // This object is registered for both callbacks, so its onConnected runs only once
                // the connect succeeds.
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                Log.d(TAG, "Connecting..");
                mGoogleApiClient.connect(); //chiama su onConnected()
            }
        } catch (Exception e) {
            // Any exception is only logged and connected stays false.
            Log.e(TAG, "Exception: ", e);
        }
    }

    /**
     * Method used to stop Activity Update
     */
    public static void stopActivityUpdate() {
        if (connected) {
            ActivityRecognition
                    .ActivityRecognitionApi
                    .removeActivityUpdates(
                            mGoogleApiClient,
                            mActivityRecognitionPendingIntent
                    );
            // Cancelled only after removeActivityUpdates has used it.
            mActivityRecognitionPendingIntent.cancel();
            mGoogleApiClient.disconnect();
            connected = false;
            EliseActivity.arclient = null;
            Log.d(TAG, "Stopped Activity Update!");
        } else if (mGoogleApiClient != null) {
            // A connect still pending is dropped, so onConnected does not register updates later.
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to Google Play Services");
        connected = true;
        // The service settings are all written before the update request, so the first delivered
        // update already sees them. If the MIN_DISTANCE property is not an integer, parseInt
        // throws NumberFormatException here; connected is then already true but no updates are
        // requested.
        ActivityRecognitionService.setMIN_CONFIDENCE(Constants.METRICS.MIN_CONFIDENCE);
        ActivityRecognitionService.setSIGNIFICANT_DISTANCE_TRAVELLED(
                Integer.parseInt(CoreActivity.P.getProperty("MIN_DISTANCE"))
        );
        ActivityRecognitionService.setUpdateInterval(EliseActivity.activityUpdateInterval);
        ActivityRecognitionService.setMaxConsecutive(Constants.METRICS.MAX_CONSECUTIVE);
        ActivityRecognitionService.setUseGPS(true);
        ActivityRecognitionService.setUseDatabase(true);
        Log.d(TAG, "Connected to ActivityRecognition");
        // The interval is read back from the service rather than passing activityUpdateInterval
        // directly.
        requestActivityUpdatesWithInterval(ActivityRecognitionService.getCurrentUpdateInterval());
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Static, so other code can re-request updates at a new interval on the existing client and
     * PendingIntent. Any exception from the request is logged and otherwise swallowed.
     */
    public static void requestActivityUpdatesWithInterval(long updateInterval) {
        try {
            if (ActivityRecognition.ActivityRecognitionApi != null &&
                    mActivityRecognitionPendingIntent != null) {
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                        mGoogleApiClient, updateInterval,
                        mActivityRecognitionPendingIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in requestActivityUpdatesWithInterval: " + e.getLocalizedMessage());
        }
    }
}
