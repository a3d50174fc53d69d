package it.weltenex.elise.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.utility.Log;

/**
 * Follows the discovery started by BluetoothManager: the found device whose name is the scanned
 * sensor code becomes the sensor device, and the end of discovery goes on to pairing.
 */
public class FindBluetoothReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The sensor's name is the code read from its QR code.
            String sensorCode = PreferenceManager.getDefaultSharedPreferences(context).getString("result_qr_code", null);
            if (device != null && sensorCode != null && sensorCode.equals(device.getName())) {
                Log.d(TAG, "Sensor found: " + device.getName());
                BluetoothManager.setmDevice(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d(TAG, "Discovery finished");
            BluetoothManager.discoveryFinished();
        }
    }
}
