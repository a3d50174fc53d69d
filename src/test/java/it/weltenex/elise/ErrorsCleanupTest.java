/*
 * Checks the home screen's cleanup, run both when the home is destroyed after a Bluetooth error
 * and when an uncaught exception reaches the handler it installs. Each test starts from a
 * signed-in session with a trip in progress. assertCleaned then checks the stored keys, the unsent
 * trip table, the stopped services, and the static timers and token. A recording default handler
 * is installed before the home starts so the home chains to it, and the previous handler is
 * restored afterwards.
 */
package it.weltenex.elise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.Set;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.DatabaseManager;

/** Errors and cleanup. */
public class ErrorsCleanupTest extends JobTestBase {

    /**
     * A one-element array so the handler lambda can record the exception it receives.
     */
    private final Throwable[] handedOn = new Throwable[1];
    private Thread.UncaughtExceptionHandler before;
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<EliseActivity> home;
    private int tripId;

    @Before
    public void sessionWithTripInProgress() throws Exception {
        // Stands for the system's handler, which EliseActivity keeps and hands exceptions on to.
        before = Thread.getDefaultUncaughtExceptionHandler();
        // This must happen before the home is created, since the home keeps the default handler it
        // finds at creation, as the last test shows through defaultUEH.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        home = new Seed(server).home();
        ResetConfigurationTest.tripInProgress(app);
        // The trip id is read after tripInProgress stores it, so assertCleaned can look for the
        // same trip among the unsent ones.
        tripId = prefs.getInt("tripId", -1);
        prefs.edit().putBoolean("login", true).putString("sensorJson", "{}").putString("locationJson", "{}")
                .putString("activityJson", "{}").apply();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** cleanApp's visible end: session keys gone, the open trip saved, services and timers stopped. */
    private void assertCleaned() {
        for (String key : new String[]{"validToken", "login", "sensorJson", "locationJson", "activityJson", "tripId"}) {
            assertFalse(key, prefs.contains(key));
        }
        // The trip that was open must now be the first unsent trip.
        assertEquals(tripId, new DatabaseManager(app).getAllUnsentTrip().get(0).getTripId());
        Set<String> stopped = ResetConfigurationTest.stoppedServices(app);
        for (Class<?> service : ResetConfigurationTest.SERVICES) assertTrue(service.getName(), stopped.contains(service.getName()));
        assertNull(EliseActivity.endTripTimer);
        assertNull(EliseActivity.sensorBatteryTimer);
        assertNull(EliseActivity.token);
        // After cleanup, init is expected to be true, the opposite of the false value JobTestBase
        // starts from.
        assertTrue(EliseActivity.init);
    }

    @Test
    public void bluetoothErrorToastAndCleanupOnDestroy() throws Exception {
        app.sendBroadcast(new Intent("it.weltenex.elise.activities.BLUETOOTH_ERROR"));
        waitFor(() -> app.getString(R.string.errRcvGenError).equals(ShadowToast.getTextOfLatestToast()));

        home.pause().stop().destroy();
        assertCleaned();
    }

    @Test
    public void uncaughtExceptionCleansUpOffersRestartAndHandsOn() throws Exception {
        RuntimeException crash = new RuntimeException("crash");
        // Calls the current default handler, which is now the home's, directly on this thread, as
        // a crashing thread would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertCleaned();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals(app.getString(R.string.eliseDlgExcTitle), shadowOf(restart).getTitle().toString());
        // The very same exception object must reach the handler installed in the setup.
        assertSame(crash, handedOn[0]);
    }

    @Test
    public void aRecreatedHomeHandsExceptionsOnToTheSystemHandler() throws Exception {
        Thread.UncaughtExceptionHandler system = home.get().defaultUEH;
        // Recreated, as on a configuration change: the new home keeps the system's handler, not
        // the destroyed home's.
        home.pause().stop().destroy();
        assertSame(system, Robolectric.buildActivity(EliseActivity.class).setup().get().defaultUEH);
    }
}
