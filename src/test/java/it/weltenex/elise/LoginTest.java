/*
 * Covers the token check the home screen runs at start. When the server refuses the stored token,
 * validToken becomes false and the login screen opens. There a wrong PIN shows the check-PIN
 * toast, while the right PIN stores a new token in both the preferences and EliseActivity.token,
 * sets login, and leads through the home to the QR code screen. When the server accepts the token,
 * the home restarts itself with restartEliseActivity and, once it receives that intent, moves on
 * to the QR code screen.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.LoginActivity;
import it.weltenex.elise.activities.QRCodeActivity;

/** Token check at start, and login when the server refuses the token. */
public class LoginTest extends FlowTestBase {

    @Test
    public void refusedTokenLeadsToLoginWhoseRightPinGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The user exists on the server, but the locally stored token is one the server never
        // issued, so the check at start must fail.
        registerOnServer("anna.bianchi@example.it", "4321");
        registered("a-token-the-server-never-issued").apply();

        Robolectric.buildActivity(EliseActivity.class).setup();
        LoginActivity login = launch(started(LoginActivity.class));
        assertFalse(prefs().getBoolean("validToken", true));

        EditText email = (EditText) login.findViewById(R.id.email);
        EditText pin = (EditText) login.findViewById(R.id.password);
        email.setText("anna.bianchi@example.it");
        // This PIN differs from the registered 4321, so the server rejects the login.
        pin.setText("1111");
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> login.getString(R.string.srvManLoginChkPin).equals(
                ShadowToast.getTextOfLatestToast()));

        pin.setText("4321");
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> prefs().getBoolean("login", false));
        // The refused token is replaced by the one the server issues on login.
        assertNotEquals("a-token-the-server-never-issued", prefs().getString("token", null));
        assertEquals(prefs().getString("token", null), EliseActivity.token);
        assertToast(R.string.srvManLoginOK);

        launch(started(EliseActivity.class));
        started(QRCodeActivity.class);
    }

    @Test
    public void acceptedTokenIsMarkedValidAndTheFlowGoesOn() throws Exception {
        registered(registerOnServer("anna.bianchi@example.it", "4321")).apply();

        ActivityController<EliseActivity> home = Robolectric.buildActivity(EliseActivity.class).setup();
        Intent restart = started(EliseActivity.class);
        assertTrue(restart.getBooleanExtra("restartEliseActivity", false));
        assertTrue(prefs().getBoolean("validToken", false));
        // An accepted token sets validToken but leaves login false.
        assertFalse(prefs().getBoolean("login", true));

        // REORDER_TO_FRONT: the running EliseActivity gets the intent.
        home.newIntent(restart);
        started(QRCodeActivity.class);
    }
}
