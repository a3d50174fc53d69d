package it.weltenex.elise.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.utility.Log;

/**
 * Receives it.weltenex.eliseactivity.sensor.SENSOR_BATTERY_LEVEL (sent by ReadBluetoothThread and
 * Utility.ReadSensorBattery) and shows the voltage as the battery icon of the current screen.
 */
public class SensorBatteryReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        int voltage = intent.getIntExtra("SensorVoltage", -1);
        Log.d(TAG, "Sensor voltage: " + voltage);
        // -1 means the extra was missing; the icon is left as it is.
        if (voltage != -1 && CoreActivity.coreActivity != null) {
            try {
                CoreActivity.coreActivity.showBatteryLevel(voltage);
            } catch (Exception e) {
                Log.e(TAG, "Exception in SensorBatteryReceiver: " + e.getLocalizedMessage());
            }
        }
    }
}
