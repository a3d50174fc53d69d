/*
 * Keeps a foreground service that periodically connects to the paired Bluetooth sensor and sends
 * it the "*D+" command through a ReadBluetoothThread. onStartCommand promotes the service to
 * foreground once per instance, then replaces any earlier timer with a new one whose task runs
 * immediately and again every EliseActivity.readSensorUpdateInterval milliseconds. If
 * BluetoothManager has no device yet, a run starts Bluetooth initialization. Otherwise it
 * connects, starts the read and waits on the timer thread until the read ends or is cancelled.
 * onDestroy cancels the timer so no further runs start.
 */
package it.weltenex.elise.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.implementation.ReadBluetoothThread;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ReadSensorService extends Service {

    Timer timer;
    private Context ctx;
    private ReadBluetoothThread rbt;
    /**
     * Per-instance flag so startForeground is called only once; a service instance recreated by
     * the system starts with it false again.
     */
    private boolean notified = false;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    private final String TAG = this.getClass().getSimpleName();
    @Override
    public void onCreate()
    {
        super.onCreate();
        ctx=this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY a restarted service can receive a null intent; then this foreground
        // branch is skipped, but the timer below is still scheduled.
        if(intent != null && Constants.ACTION.STARTFOREGROUND_READSENSOR_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "Received Start Foreground Intent ");
            if(!notified) {
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle("Read Buffer ")
                        .setContentText("Running in the Background")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.priority = Notification.PRIORITY_MIN;

                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE_BUFFER,
                        notification);
                notified = true;
            }
        }


        // A second start command replaces the timer of the first.
        if(timer!=null){
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                    if(BluetoothManager.getmDevice()==null){
                        BluetoothManager.bluetoothInitialization();
                    }else{

                        // A new thread object is built on every run, and the field keeps only the
                        // latest one.
                        rbt = new ReadBluetoothThread(BluetoothManager.getmDevice(), ctx, false);

                        rbt.connectBT();

                        // If the connection did not come up, this run ends here and the next
                        // period tries again.
                        if (rbt.mmSocket != null && rbt.mmSocket.isConnected()) {
                            rbt.execute(new String[]{"*D+"});

                            long timeSpent = 0;
                            long tm = 500;
                            // Cancel the read if it takes longer than one second
                            while (rbt.getStatus() == AsyncTask.Status.RUNNING){
                                if (timeSpent > 1000 ){
                                    rbt.cancel(true);
                                    Log.d(TAG, "THREAD STOPPED!!!");
                                }
                                try {
                                    Thread.sleep(tm);
                                } catch(InterruptedException e) {
                                    e.printStackTrace();
                                }
                                timeSpent += tm;
                            }
                        }// END rbt.mmSocket.isConnected
                    } //END BluetoothManager.getmDevice()
            }// END OVERRIDE public void run()
        }, 0, EliseActivity.readSensorUpdateInterval);
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Stopped!");
        if(timer!=null){
            timer.cancel();
        }
        stopSelf();
    }
} // END CLASS
