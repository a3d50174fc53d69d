// Stand-in for Google Play services' ActivityRecognitionApi (the real library cannot be had here): what this app calls, plus getPendingIntent, which the tests use.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the PendingIntent last given to requestActivityUpdates, so a host or test can send it
 * intents carrying an ActivityRecognitionResult (see getPendingIntent()).
 */
public class ActivityRecognitionApi {

    private static PendingIntent pendingIntent;

    ActivityRecognitionApi() {
    }

    /**
     * The PendingIntent that activity results go to, or null when none is requested.
     */
    public static PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                       PendingIntent callbackIntent) {
        ActivityRecognitionApi.pendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (pendingIntent != null && pendingIntent.equals(callbackIntent)) {
            pendingIntent = null;
        }
    }
}
