package it.weltenex.elise.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.weltenex.elise.model.EnrichLocation;
import it.weltenex.elise.utility.Log;

/**
 * Receives it.weltenex.elise.LocationChange.LOCATION_CHANGE_DATA from LocationService and logs the
 * location. Utility.enableReceiver/unregisterReceiver switch it on and off.
 */
public class LocationReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            Log.d(TAG, "LocationReceiver: Data NOT null!");
            // Expects an EnrichLocation under the key "LocationInfo".
            EnrichLocation location = data.getParcelable("LocationInfo");
            if (location != null) {
                Log.d(TAG, "Location: " + location.toString());
            }
        }
    }
}
