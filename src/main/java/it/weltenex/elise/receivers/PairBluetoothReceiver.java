package it.weltenex.elise.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.PairingActivity;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

/**
 * When the sensor gets bonded, does what BluetoothManager.discoveryFinished does for a sensor that
 * is already paired: stores paired, closes the pairing dialog, switches the Bluetooth receivers
 * off, reads the battery and goes back to EliseActivity.
 */
public class PairBluetoothReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
            return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        String sensorCode = PreferenceManager.getDefaultSharedPreferences(context).getString("result_qr_code", null);

        // Only the sensor (named as its scanned code) reaching BOND_BONDED counts.
        if (state != BluetoothDevice.BOND_BONDED || device == null || sensorCode == null
                || !sensorCode.equals(device.getName()))
            return;

        Log.d(TAG, "Sensor paired: " + device.getName());
        BluetoothManager.setmDevice(device);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("paired", true);
        editor.apply();
        PairingActivity.closeDialog = true;

        // Pairing is over, so neither Bluetooth receiver is needed any more.
        Utility.unregisterBTFindReceiver(context);
        Utility.unregisterBTReceiver(context);
        Utility.ReadSensorBattery(context);

        // Partenza servizi sensori. ctx is checked first: isMyServiceRunning needs EliseActivity.
        if (EliseActivity.ctx != null && !Utility.isMyServiceRunning(ReadSensorService.class)) {
            Intent i = new Intent(EliseActivity.ctx, EliseActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            EliseActivity.ctx.startActivity(i);
        }
    }
}
