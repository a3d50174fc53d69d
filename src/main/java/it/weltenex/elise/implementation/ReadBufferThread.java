/*
 * Takes the latest location, sensor and activity JSON from default shared preferences, joins them
 * with the current trip id into one OperationalPositionData, and hands it to
 * PositionDataServerManager.sendToServerAndStoreIntoDB. Nothing happens unless all three
 * preference entries exist, and a missing trip id only logs an error.
 */
package it.weltenex.elise.implementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import it.weltenex.elise.model.EnrichLocation;
import it.weltenex.elise.model.OperationalPositionData;
import it.weltenex.elise.model.PersonalActivity;
import it.weltenex.elise.model.Sensor;
import it.weltenex.elise.utility.Log;

public class ReadBufferThread extends AsyncTask<Void, Void, Void> {

    private final String TAG = this.getClass().getSimpleName();
    private Context ctx;
    Gson gson = new Gson();
    private PositionDataServerManager positionDataServerManager;

    public ReadBufferThread(PositionDataServerManager positionDataServerManager, Context ctx) {
        this.positionDataServerManager = positionDataServerManager;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String positionJson;
        String sensorJson;
        String activityJson;

        EnrichLocation location;
        Sensor sensor;
        PersonalActivity persActivity;

        Log.d(TAG, "Buffer Thread STARTED");

        // Recupero i dati dalle preferenze
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        positionJson = prefs.getString("locationJson", null);
        sensorJson = prefs.getString("sensorJson", null);
        activityJson = prefs.getString("activityJson", null);

        // All three keys must be present; their values are whatever was last written, so the same
        // reading is sent again if no writer has updated it since.
        if (positionJson != null && sensorJson != null && activityJson != null) {
            location = this.gson.fromJson(positionJson, EnrichLocation.class);
            // The stored location's time is replaced with now, so the record carries when this
            // task ran rather than when the fix was saved.
            location.setTimestamp(System.currentTimeMillis());

            sensor = this.gson.fromJson(sensorJson, Sensor.class);

            persActivity = this.gson.fromJson(activityJson, PersonalActivity.class);

            // se i valori letti sono tutti validi li stampo nel log
            if (sensor.getNo2() == null || sensor.getTemperature() == null || sensor.getHumidity() == null) {

            } else if (location.getLatitude() == 0 || location.getLongitude() == 0) {

            } else if (persActivity.getFinalActivity() == null || persActivity.getFinalConfidence() == 0) {

            } else {
                Log.d(TAG, "TRIP DATA --> Sensore: {"
                        + "tmp: " + sensor.getTemperature()
                        + " no2:" + sensor.getNo2()
                        + " umd: " + sensor.getHumidity()
                        + "} Location: {"
                        + "lat: " + location.getLatitude()
                        + " long: " + location.getLongitude()
                        + "} Activity: {"
                        + "act: " + persActivity.getFinalActivity()
                        + " conf: " + persActivity.getFinalConfidence()
                        + "}");
            }

            // -1 is the default when no "tripId" has been stored, and it marks that case as
            // invalid.
            Integer tripId = prefs.getInt("tripId", -1);

            if (tripId != -1) {
                OperationalPositionData opPositionData = new OperationalPositionData(tripId, location, persActivity, sensor);
                if (opPositionData != null) {
                    // Runs on this task's background thread, so the manager's database insert and
                    // upload tasks are started from there.
                    positionDataServerManager.sendToServerAndStoreIntoDB(opPositionData);
                }
            } else {
                Log.e(TAG, "Trip ID not valid");
            }
        }
        return null;
    }


}
