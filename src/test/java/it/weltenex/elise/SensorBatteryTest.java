/*
 * Tests the action-bar battery icon against the sensor's voltage. The home screen gets the voltage
 * either from the sensor's reply to a read or, while a trip is in progress and ReadSensorService
 * is reported running, from the stored sensorJson. waitForBatteryIcon then polls until the icon's
 * drawable was created from the expected resource. Further cases carry the level to the screen the
 * menu opens and check that a reply without a voltage leaves the icon untouched.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.services.ReadSensorService;

/** Sensor battery. SensorBatteryTimer's java.util.Timer runs its first read 1 s after start. */
public class SensorBatteryTest extends SensorTestBase {

    @Test
    public void voltageReadFromTheSensorShowsItsBatteryIcon() throws Exception {
        registeredAndPaired();
        BluetoothDevice sensor = pairedSensor();
        InputStream commands = sensorReplies(sensor, "D;3950;21.5;45;30000+");

        EliseActivity home = launchHome();

        waitForBatteryIcon(home, R.drawable.battery_full);
        // The stream holds what the app wrote to the sensor socket, so a single "*D+" command is
        // the only expected read.
        byte[] sent = new byte[commands.available()];
        commands.read(sent);
        assertEquals("*D+", new String(sent, "US-ASCII"));
    }

    @Test
    public void whileMovingTheVoltageComesFromTheLastSensorReading() throws Exception {
        registeredAndPaired();
        // The stored reading's voltage of 3200 must map to battery_low without any Bluetooth read.
        prefs().edit().putString("sensorJson",
                "{\"id\":\"ELISE-0001\",\"temperature\":21.5,\"humidity\":45,\"no2\":30000,\"voltage\":3200}").commit();
        // A trip is in progress and the system reports ReadSensorService running.
        EliseActivity.moving = true;
        running(ReadSensorService.class);

        EliseActivity home = launchHome();

        waitForBatteryIcon(home, R.drawable.battery_low);
    }

    @Test
    public void aReadingOf3050ShowsTheSameIconOnTheNextScreen() throws Exception {
        registeredAndPaired();
        sensorReplies(pairedSensor(), "D;3050;21.5;45;30000+");
        EliseActivity home = launchHome();
        waitForBatteryIcon(home, R.drawable.battery_low);

        // The next screen draws the stored level.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.diary));
        // nextStartedActivity waits for the intent the diary item starts, and launch builds that
        // activity so its own action bar can be checked.
        waitForBatteryIcon(launch(nextStartedActivity()), R.drawable.battery_low);
    }

    @Test
    public void aReplyWithoutTheVoltageLeavesTheIcon() throws Exception {
        registeredAndPaired();
        BluetoothDevice sensor = pairedSensor();
        InputStream commands = sensorReplies(sensor, "V+");
        // The socket is taken beforehand so the wait below can tell when the app's read has closed
        // it.
        BluetoothSocket socket = sensor.createRfcommSocketToServiceRecord(SPP);
        EliseActivity home = launchHome();
        ImageView battery = (ImageView) home.getSupportActionBar().getCustomView().findViewById(R.id.imageBattery);
        Drawable shown = battery.getDrawable();

        // The read has ended when the socket is closed again.
        waitFor(() -> commands.available() >= 3 && !socket.isConnected());
        // assertSame compares the drawable object itself, so even re-setting the same resource
        // would fail.
        assertSame(shown, battery.getDrawable());
    }

    private static void waitForBatteryIcon(CoreActivity home, int drawable) throws Exception {
        ImageView battery = (ImageView) home.getSupportActionBar().getCustomView().findViewById(R.id.imageBattery);
        // The null check and polling are needed because the timer's first read only runs a second
        // after start.
        waitFor(() -> battery.getDrawable() != null
                && shadowOf(battery.getDrawable()).getCreatedFromResId() == drawable);
    }
}
