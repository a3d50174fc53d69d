/*
 * Shared helpers for the registration, login, QR code and pairing tests. started polls for the
 * next started activity and checks its class, and prefs and assertToast read the default
 * preferences and the latest toast. registerOnServer and registered give the server a user and the
 * device the matching stored token. QRCodeActivity.contents is static, so it is cleared before
 * each test.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.QRCodeActivity;

/** Helpers shared by the tests of registration, login, QR code and pairing. */
public abstract class FlowTestBase extends JobTestBase {

    @Before
    public void resetFlowStatics() {
        QRCodeActivity.contents = null;
    }

    protected static Intent started(Class<?> expected) throws Exception {
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait. Each call
        // takes the next queued intent, so intents started earlier are consumed in order.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void assertToast(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Registers a user on the server and returns the token it issued. */
    protected String registerOnServer(String email, String pin) throws Exception {
        return new Seed(server, email, pin).token;
    }

    /** What registration leaves stored, with the given token. */
    protected static SharedPreferences.Editor registered(String token) {
        // Returns the editor without applying it, so callers can add more keys before calling
        // apply.
        return prefs().edit().putBoolean("registration", false).putString("token", token);
    }
}
