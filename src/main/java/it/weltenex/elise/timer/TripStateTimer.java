package it.weltenex.elise.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.SaveTripIdToDb;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.utility.Log;

/*
Timer attivo durante un trip, il quale stabilisce se il viaggio è effettivamente giunto al termine
 */

public class TripStateTimer extends CountDownTimer {
    private String TAG = this.getClass().getSimpleName();
    private Context ctx;
    public static boolean toStop= false;

    public TripStateTimer(long startTime, long interval, Context context) {
        super(startTime, interval);
        ctx=context;
    }

    @Override
    public void onFinish() {
        /**
         * Imposto lo stato moving in base alla classificazione effettuata
         */
        setTripState();
        if(!toStop) {
            start();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Log.d(TAG, "Tick!");

    }


    /**
     * Il discriminante per chiudere il viaggio è il numero di ricezioni consecutive
     * della posizione nell'intervallo del timer
     */
    private void setTripState(){
        Log.d(TAG, "Let's update the moving state!");
        if(LocationService.onLocationConsecutive <= 4 ) {

            Log.d(TAG, "Let's close actual Trip!");
            EliseActivity.moving = false;
            toStop = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int tripId = prefs.getInt("tripId", -1);

            // Stop BT and read buffer services
            EliseActivity.eliseActivityReference.stopBluetoothService();
            EliseActivity.eliseActivityReference.stopReadBufferService();
            /* ferma il timer attivo */
            EliseActivity.eliseActivityReference.stopCountDownTimer();

            // End Trip
            if (tripId != -1) {
                Log.d(TAG, "Sono fermo --> Posso chiudere il viaggio?");
                boolean arePosData = EliseActivity.positionDataServerManager.checkPositionDataPerTrip(tripId);
                if (arePosData) {
                    Log.d(TAG, "PositionData unsent presenti: Salvo l'id del viaggio");
                    EliseActivity.positionDataServerManager.saveUnsentTrip(tripId);
                } else {
                    SaveTripIdToDb saveTripIdToDb = new SaveTripIdToDb(ctx);
                    saveTripIdToDb.execute(tripId);

                    EliseActivity.serverManager.setCtx(EliseActivity.eliseActivityReference);
                    EliseActivity.serverManager.routeToServer(CoreActivity.P.getProperty("ENDPOINT_END_TRIP"), null );
                }
            }
        }

        LocationService.onLocationConsecutive  = 0;
    }
} //END CLASS
