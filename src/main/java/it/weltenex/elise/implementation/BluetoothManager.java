/*
 * Finds the sensor over Bluetooth and makes sure it is paired before the sensor services start.
 * bluetoothInitialization turns the adapter on if needed, starts discovery and enables the find
 * and pair receivers. discoveryFinished then handles the device stored through setmDevice in one
 * of three ways. An unpaired device gets a bond started by reflection. A device already bonded
 * under the same name is saved as paired in preferences, and EliseActivity is started if
 * ReadSensorService is not running. With no device, the user is asked to retry or discovery is
 * simply restarted. The adapter and device are static fields shared by all these methods.
 */
package it.weltenex.elise.implementation;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.weltenex.elise.R;
import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.PairingActivity;
import it.weltenex.elise.services.ReadSensorService;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothManager {
    public static final String TAG = "BluetoothManager";

    /**
     * Assigned by bluetoothInitialization or startBluetooth; discoveryFinished uses it, so one of
     * them must have run first.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Null means no target device was found, which sends discoveryFinished into its retry branch.
     */
    private static BluetoothDevice mDevice = null;

    public static BluetoothDevice getmDevice() {
        return mDevice;
    }

    public static void setmDevice(BluetoothDevice newDevice) {
        mDevice = newDevice;
    }

    public static BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Scan del bluetooth
     */
    public static void bluetoothInitialization() {
        // Requires Bluetooth hardware, because getDefaultAdapter returns null without it.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns before the adapter is actually on, when startDiscovery below fails:
            // the search is started again once the adapter is on.
            EliseActivity.ctx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The default of -1 never equals STATE_ON, so intents without a state are
                    // ignored. The receiver unregisters itself at the first ON, so discovery is
                    // restarted only once.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        context.unregisterReceiver(this);
                        mBluetoothAdapter.startDiscovery();
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        //Avvio la ricerca dei dispositivi.
        mBluetoothAdapter.startDiscovery();
        /******************************
        Enable Receivers
         ******************************/
        if (!Utility.enableBTReceiver(EliseActivity.ctx))
            Log.w(TAG, "PairBluetoothReceiver already Enabled!");
        // Both enable calls return false when the receiver is already enabled; that case is only
        // logged.
        if (!Utility.enableBTFReceiver(EliseActivity.ctx))
            Log.w(TAG, "FindBluetoothReceiver already Enabled!");
    }

    /**
     * Controlla se il dispositivo trovato è già abbinato. Se non lo è
     * ne avvia l'abbinamento.
     */
    public static void discoveryFinished() {
        String nomeDevice;
        if (mDevice != null) {
            Log.d(TAG, "Discovery finished!");
            nomeDevice = mDevice.getName();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Set to 1 when any bonded device has the same name, compared case-insensitively and
            // not by address. For example, a target named "ABC" matches a bonded "abc", even if
            // that is a different device.
            int flag = 0;
            // Si controlla se il device cercato è abbinato.
            for (BluetoothDevice tmpDevice : pairedDevices) {
                // A bonded device with a null name does not match, because equalsIgnoreCase(null)
                // returns false.
                if (nomeDevice.equalsIgnoreCase(tmpDevice.getName())) {
                    flag = 1;
                }
            }

            //Device non abbinato si accoppia
            if (flag == 0) {
                // createBond only starts bonding; this method does not wait for or check the
                // outcome.
                pairDevice(mDevice);
            }
            //Device Abbinato ELISE PARTE!
            else {
                CoreActivity.showToast(R.string.btManDevAlrPaired, Toast.LENGTH_SHORT);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EliseActivity.ctx);
                SharedPreferences.Editor editor = prefs.edit();
                // apply() writes asynchronously, so a read in the same process still sees the new
                // value immediately.
                editor.putBoolean("paired", true);
                editor.apply();
                PairingActivity.closeDialog = true;
                /*
                Ho trovato il dispositivo già abbinato
                quindi posso cancellare la registrazione al receiver.
                 */
                Utility.unregisterBTFindReceiver(EliseActivity.ctx);
                Utility.ReadSensorBattery(EliseActivity.ctx);
                // Partenza servizi sensori.
                if (!Utility.isMyServiceRunning(ReadSensorService.class) &&
                        EliseActivity.ctx != null) {
                    Intent i = new Intent(EliseActivity.ctx, EliseActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    EliseActivity.ctx.startActivity(i);
                }

            }
        } else
            // Qualora non sia stato trovato nessun device al primo click apro un dialog per riprovare
            if (!(PairingActivity.progress != null && PairingActivity.progress.isShowing())) {
                try {
                    // The dialog needs an Activity; without CoreActivity.coreActivity, nothing is
                    // shown and discovery is not restarted.
                    if (CoreActivity.coreActivity != null) {
                        // Not cancelable, so the dialog ends only through Yes, which restarts
                        // discovery.
                        new AlertDialog.Builder(CoreActivity.coreActivity)
                                .setTitle(R.string.btManChkSensorTitle)
                                .setMessage(R.string.btManChkSensor)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                mBluetoothAdapter.startDiscovery();
                                            }
                                        })
                                .show();
                        ((Vibrator) EliseActivity.ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                    }
                } catch (Exception e) {
                    // A failure while building the dialog or vibrating is only logged.
                    Log.e(TAG, "Error on Dialog");
                }
            } else {
                mBluetoothAdapter.startDiscovery();
            }
    }

    /**
     * Routine di accoppiamento del dispositivo.
     *
     * @param device device da abbinare.
     */
    private static void pairDevice(BluetoothDevice device) {

        Log.d(TAG, "PAIRING IN CORSO");
        try {
            // Looks up the no-argument createBond method by reflection and invokes it. Any
            // failure, such as a missing method or an invocation error, is logged, and no bond is
            // started.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, "Error in Pairing Device");
        }
    }

    /**
     * Accensione del bluetooth.
     */
    public static void startBluetooth() {
        // Does the same enabling as bluetoothInitialization but starts no discovery and enables no
        // receivers. Because enable() returns before the adapter is on, callers cannot assume it
        // is ready.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

}
