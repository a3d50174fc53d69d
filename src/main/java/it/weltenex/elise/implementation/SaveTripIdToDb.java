/*
 * Adds each given trip id to the shared database on a background thread, creating
 * ActivityRecognitionService.database with this context if it does not exist yet; the returned 100
 * carries no outcome.
 */
package it.weltenex.elise.implementation;

import android.content.Context;
import android.os.AsyncTask;

import it.weltenex.elise.services.ActivityRecognitionService;
import it.weltenex.elise.utility.Log;

public class SaveTripIdToDb extends AsyncTask<Integer, Integer, Long> {
    private final String TAG = this.getClass().getSimpleName();
    private Context ctx;

    public SaveTripIdToDb(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected Long doInBackground(Integer... tripIds) {
        if (ActivityRecognitionService.database == null) {
            ActivityRecognitionService.database = new DatabaseManager(ctx);
        }
        // An empty argument list does nothing; a null element fails on toString before it reaches
        // the database.
        for (Integer trip : tripIds) {
            Log.d(TAG, "Saving TripID to DB: " + trip.toString());
            ActivityRecognitionService.database.addTripId(trip);
            Log.d(TAG, "TripID Saved to DB");
        }
        return 100L;
    }
}
