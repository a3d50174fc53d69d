/*
 * Periodically reads the sensor battery by posting Utility.ReadSensorBattery, through a Handler
 * fed by a java.util.Timer, to the thread that created the object. Callers must call
 * initializeTimerTask before startVoltageTimer. stopTimerTask cancels and drops the Timer, after
 * which startVoltageTimer does nothing.
 */
package it.weltenex.elise.timer;

import android.content.Context;
import android.os.Handler;

import it.weltenex.elise.implementation.ReadBluetoothThread;
import it.weltenex.elise.utility.Constants;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class SensorBatteryTimer{

    private Context context;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private boolean isRunning = false;
    private ReadBluetoothThread readBTth;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Handler() binds to the Looper of the constructing thread, so the object must be built on a
     * thread that has one, such as the main thread.
     */
    final Handler handler = new Handler();


    // Initializes the timer object
    public SensorBatteryTimer(Context ctx) {
        if(timer == null){
            context=ctx;
            timer = new Timer();
        }
    }

    // Initializes TimerTask
    public void initializeTimerTask() {
        // Avoid "double timer" (if execute more than 1 time this method)

        if (timerTask == null){
            timerTask = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.ReadSensorBattery(context);
                        }
                    });
                }
            };
        }

    }

    public void startVoltageTimer() {
        if(timer != null) {
            //schedule the timer, first time after 1 second, then every 6 minutes
            timer.schedule(timerTask, 1000, Constants.INTERVAL.READ_SENSOR_BATTERY_INTERVAL);
            Log.i(TAG, "SensorBatteryTimer Started...");
            isRunning = true;
        }
    }


    public void stopTimerTask() {
        // Stops the timer
        if(timer!=null){
            timer.cancel();
            timer = null;
            isRunning = false;
        }
    }

    public boolean isRunning(){
        return isRunning;
    }


} // END CLASS
