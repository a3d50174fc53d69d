/*
 * Checks pairing with the sensor whose code was stored by the QR screen. The setup stores a
 * registered state with a valid token and the code ELISE-0001, lets the home open the pairing
 * screen, and prepares a shadow sensor whose RFCOMM socket already holds a battery reply.
 * Discovery is simulated with ACTION_FOUND broadcasts followed by ACTION_DISCOVERY_FINISHED. After
 * bonding, paired is stored, the battery is read over the socket, and the home is started again
 * with its services. Further tests cover an already bonded sensor, Bluetooth turning on late, and
 * cancelling back to the QR screen.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.PairingActivity;
import it.weltenex.elise.activities.QRCodeActivity;
import it.weltenex.elise.implementation.BluetoothManager;
import it.weltenex.elise.receivers.FindBluetoothReceiver;
import it.weltenex.elise.receivers.PairBluetoothReceiver;
import it.weltenex.elise.services.LocationService;
import it.weltenex.elise.services.UnsentPositionDataService;
import it.weltenex.elise.timer.SensorBatteryTimer;

/** Pairing the sensor whose QR code was accepted. */
public class PairingTest extends FlowTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are set in openPairing; sensor carries the same name as the stored QR result.
     */
    private BluetoothAdapter adapter;
    private BluetoothDevice sensor;
    private BluetoothSocket socket;

    @Before
    public void openPairing() throws Exception {
        // With validToken and qrCode true and a stored QR result, the home moves straight on to
        // the pairing screen.
        registered(registerOnServer("sara.neri@example.it", "1357")).putBoolean("validToken", true)
                .putBoolean("qrCode", true).putString("result_qr_code", "ELISE-0001").apply();
        Robolectric.buildActivity(EliseActivity.class).setup();
        launch(started(PairingActivity.class));
        adapter = BluetoothAdapter.getDefaultAdapter();
        sensor = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The name equals result_qr_code. The headset in the first test has another name and is
        // expected to stay unbonded.
        shadowOf(sensor).setName("ELISE-0001");
        // The sensor answers the battery command ("*D+") with "x;voltage+" on its RFCOMM socket.
        socket = sensor.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // The reply is queued before any read, so the battery read finds it as soon as it reads.
        shadowOf(socket).getInputStreamFeeder().write("V;3950+".getBytes());
    }

    /**
     * Each device gets its own ACTION_FOUND broadcast, and the discovery-finished broadcast comes
     * after all of them.
     */
    private void discover(BluetoothDevice... found) {
        for (BluetoothDevice device : found) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** The battery is read over the socket: the command reaches the sensor and the socket closes. */
    private void assertBatteryRead() throws Exception {
        InputStream toSensor = shadowOf(socket).getOutputStreamSink();
        // The wait needs both the three command bytes and the closed socket, because the read ends
        // by closing the socket after the command is sent.
        waitFor(() -> toSensor.available() >= 3 && !socket.isConnected());
        byte[] command = new byte[3];
        toSensor.read(command);
        assertEquals("*D+", new String(command));
    }

    @Test
    public void foundSensorIsBondedAndTheServicesStart() throws Exception {
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Cuffie");
        // setCreatedBond(true) lets createBond succeed for either device, so the sensor's name
        // alone decides which one ends up bonded.
        shadowOf(sensor).setCreatedBond(true);
        shadowOf(headset).setCreatedBond(true);

        discover(sensor, headset);
        waitFor(() -> sensor.getBondState() == BluetoothDevice.BOND_BONDED);
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());
        // Sent by hand as the BONDING to BONDED transition that the pairing flow waits for before
        // it stores paired.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, sensor)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        waitFor(() -> prefs().getBoolean("paired", false));
        assertEquals(sensor, BluetoothManager.getmDevice());
        assertBatteryRead();
        // A battery timer that counts as running keeps initialisations from starting one: its
        // battery read would find the sensor's socket closed by the read above and wait forever.
        EliseActivity.sensorBatteryTimer = new SensorBatteryTimer(app) {
            @Override
            public boolean isRunning() {
                return true;
            }
        };

        launch(started(EliseActivity.class));
        assertFalse(EliseActivity.init);
        assertNotNull(EliseActivity.arclient);
        assertNotNull(EliseActivity.endTripTimer);
        List<String> services = new ArrayList<>();
        // Drains the whole queue of started services, since their order is not checked.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i.getComponent().getClassName());
        assertTrue(services.toString(), services.contains(LocationService.class.getName()));
        assertTrue(services.toString(), services.contains(UnsentPositionDataService.class.getName()));
    }

    @Test
    public void alreadyBondedSensorIsPairedWithoutBonding() throws Exception {
        // Both the device's state and the adapter's bonded set mark the sensor as bonded, so
        // pairing goes ahead without createBond and shows the already-paired toast.
        shadowOf(sensor).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(sensor));
        discover(sensor);
        waitFor(() -> prefs().getBoolean("paired", false));
        assertToast(R.string.btManDevAlrPaired);
        assertBatteryRead();
        // After pairing, the home is started again, as in the first test.
        started(EliseActivity.class);
    }

    /** A device's adapter: enable() only asks for Bluetooth, which comes on later; no search while off. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterTurningOn extends ShadowBluetoothAdapter {
        /**
         * Reports success without changing the adapter's state, so Bluetooth stays off until the
         * test sets STATE_ON.
         */
        @Implementation
        protected boolean enable() {
            return true;
        }

        @Implementation
        protected boolean startDiscovery() {
            // Discovery starts only once the adapter is enabled.
            return isEnabled() && super.startDiscovery();
        }
    }

    @Test
    @Config(shadows = ShadowAdapterTurningOn.class)
    public void theSearchStartsOnceBluetoothIsOn() throws Exception {
        // Bluetooth is still off, so the pairing screen's first discovery attempt did not start.
        assertFalse(adapter.isDiscovering());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Discovery is expected to start only in response to this state broadcast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(adapter::isDiscovering);
    }

    @Test
    public void cancelGoesBackToTheQrScreen() throws Exception {
        // progress is PairingActivity's static progress dialog, and its negative button cancels
        // pairing.
        PairingActivity.progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(QRCodeActivity.class);
        assertFalse(prefs().contains("paired"));
        PackageManager pm = app.getPackageManager();
        // After cancelling, both Bluetooth receivers must be disabled as components, and paired
        // must not be stored.
        for (Class<?> receiver : new Class<?>[]{FindBluetoothReceiver.class, PairBluetoothReceiver.class}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, receiver)));
        }
    }
}
