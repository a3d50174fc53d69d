/*
 * Fills in the registration form and presses its button. Valid input makes the app register with
 * the test server, store a token with validToken true and registration false, and lead on to the
 * QR screen. Each kind of bad input shows its own toast. Setup grants READ_PHONE_STATE and gives
 * the telephony shadow a device id before EliseActivity starts RegistrationActivity.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.QRCodeActivity;
import it.weltenex.elise.activities.RegistrationActivity;

/** Registration. */
public class RegisterTest extends FlowTestBase {

    private RegistrationActivity registration;

    @Before
    public void openRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone-state permission and a fixed device id are in place before any activity of the
        // app starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.buildActivity(EliseActivity.class).setup();
        registration = launch(started(RegistrationActivity.class));
    }

    private void submit(String email, String pin, String confirm) {
        ((EditText) registration.findViewById(R.id.email)).setText(email);
        ((EditText) registration.findViewById(R.id.password)).setText(pin);
        ((EditText) registration.findViewById(R.id.rpassword)).setText(confirm);
        // All three fields are set before every click, so each submission is independent of the
        // one before.
        registration.findViewById(R.id.button_registration).performClick();
    }

    @Test
    public void goodInputIsRegisteredAndLeadsToTheQrScreen() throws Exception {
        submit("mario.rossi@example.it", "1234", "1234");
        waitFor(() -> prefs().contains("token"));
        assertNotNull(prefs().getString("token", null));
        assertFalse(prefs().getBoolean("registration", true));
        assertTrue(prefs().getBoolean("validToken", false));
        assertToast(R.string.srvManRegOK);

        // Launching EliseActivity again after registration must lead to QRCodeActivity.
        launch(started(EliseActivity.class));
        started(QRCodeActivity.class);
    }

    @Test
    public void badInputGivesItsToastAndSendsNothing() throws Exception {
        // Each submission breaks one rule, in order: an e-mail without a domain, an empty PIN, a
        // three-digit PIN, a PIN with a letter, and a confirmation that differs; each gets its own
        // toast.
        submit("mario.rossi@", "1234", "1234");
        assertToast(R.string.registrationEmailFault);
        submit("mario.rossi@example.it", "", "1234");
        assertToast(R.string.registrationPwdFault);
        submit("mario.rossi@example.it", "123", "123");
        assertToast(R.string.registrationPwdLengthNotCorrect);
        submit("mario.rossi@example.it", "12a4", "12a4");
        assertToast(R.string.registrationPwdNotOnlyNumbers);
        submit("mario.rossi@example.it", "1234", "1235");
        assertToast(R.string.registrationPwdNotSame);

        // The same e-mail registers afterwards: none of the bad submissions reached the server.
        submit("mario.rossi@example.it", "1234", "1234");
        // The token appears only once the server has answered the valid submission.
        waitFor(() -> prefs().contains("token"));
        assertToast(R.string.srvManRegOK);
    }
}
