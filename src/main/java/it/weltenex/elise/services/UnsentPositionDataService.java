/*
 * Foreground service that, on a fixed period, asks Utility.sendUnsentTrip to upload trips whose
 * position data has not yet reached the server. onCreate makes sure the shared
 * EliseActivity.positionDataServerManager exists and copies the interval. onStartCommand shows the
 * ongoing notification once per instance and restarts the timer, whose first run is immediate.
 * onDestroy cancels the timer.
 */
package it.weltenex.elise.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.PositionDataServerManager;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

import java.util.Timer;
import java.util.TimerTask;

/*
    Servizio che verifica periodicamente se ci sono PositionData non inviati al server
     ed effettua l'upload
 */

public class UnsentPositionDataService extends Service {

    private Context ctx;
    private Timer timer;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Static and copied only in onCreate, so a later change to
     * EliseActivity.readUnsentPositionInterval takes effect only when the service is created
     * again.
     */
    private static long UPDATE_INTERVAL=0;
    private boolean notified = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate()
    {
        ctx=this;
        // The shared manager is created here only if nothing has set it yet; an existing one is
        // reused.
        if(EliseActivity.positionDataServerManager==null){
            EliseActivity.positionDataServerManager = new PositionDataServerManager(ctx);
        }

        UPDATE_INTERVAL = EliseActivity.readUnsentPositionInterval;

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && Constants.ACTION.STARTFOREGROUND_UNSENTPOSDATA_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "Received Start Foreground Intent ");
            if(!notified){
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle("Read Unsent Data")
                        .setContentText("Running in the Background")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.priority = Notification.PRIORITY_MIN;

                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE_UNSENT,
                        notification);
                notified = true;
            }

        }

        // A second start command replaces the timer of the first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Check PositionData Unsent");
                // Runs on the Timer's background thread, not the main thread.
                Utility.sendUnsentTrip(ctx);
            }
        }, 0, UPDATE_INTERVAL);

        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Stopped!");
        if (timer != null) {
            timer.cancel();
        }
        stopSelf();
    }



}
