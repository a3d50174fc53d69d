/*
 * Foreground service that periodically runs a ReadBufferThread with
 * EliseActivity.positionDataServerManager and this service as context. Each start command cancels
 * any existing Timer and schedules a new one that fires at once and then every
 * EliseActivity.readBufferUpdateInterval milliseconds. The timer thread only posts to a Handler,
 * so each ReadBufferThread is built and executed on the handler's thread rather than the timer's.
 */
package it.weltenex.elise.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.ReadBufferThread;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ReadDataBufferService extends Service {

    private Context context;
    /**
     * Created with the service, so it is bound to the main looper that Android uses to instantiate
     * services.
     */
    final Handler handler = new Handler();
    private Timer timer;
    private final String TAG = getClass().getSimpleName();
    /**
     * Copied in onCreate and must be positive, because Timer.schedule throws for a period of zero
     * or less.
     */
    private static long UPDATE_INTERVAL = 0;
    private boolean notified = false;

    @Override
    public void onCreate() {
        this.context = this;
        UPDATE_INTERVAL = EliseActivity.readBufferUpdateInterval;
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent.
        if (intent != null && Constants.ACTION.STARTFOREGROUND_READBUFFER_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "Received Start Foreground Intent");
            if (!notified) {
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle("Read Data to Send")
                        .setContentText("Running in the Background")
                        .setSmallIcon(R.drawable.ic_launcher).build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.priority = Notification.PRIORITY_MIN;
                startForeground(102, notification);
                notified = true;
            }
        }

        TimerTask doAsynchronousTask;
        // A second start command replaces the timer of the first.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Exceptions from building or executing the thread are caught and logged,
                        // so they do not escape into the looper running this runnable.
                        try {
                            ReadBufferThread bufferThread = new ReadBufferThread(EliseActivity.positionDataServerManager, context);
                            bufferThread.execute();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in ReadBufferThread", e);
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, UPDATE_INTERVAL); //Execute task every UPDATE_INTERVAL ms time
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // not supporting binding
        return null;
    }

    @Override
    public void onDestroy() {
        //Handle service stop here
        super.onDestroy();
        Log.d(TAG, "Service Stopped!");
        // Cancelling stops further posts, but a runnable already posted to the handler still runs.
        if (timer != null)
            timer.cancel();
        this.stopSelf();
    }

}
