/*
 * Drives the sensor QR-code step end to end. Setup registers a user on the server, lets
 * EliseActivity route to QRCodeActivity and makes the scanner app resolvable. scan then clicks the
 * button, checks the outgoing SCAN intent and answers with a result as the scanner app would. A
 * code the server knows stores the sensor id and asks whether to pair automatically; a cancelled
 * or unknown code starts the scan screen again. Every test relies on setup having assigned qr
 * before scan is called.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.PairingActivity;
import it.weltenex.elise.activities.QRCodeActivity;

/** The sensor's QR code, read by the barcode scanner app and checked by the server. */
public class QrCodeTest extends FlowTestBase {

    /**
     * Action of the scanner intent, compared on the intent-for-result and again on the activity
     * the application records as started.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    private QRCodeActivity qr;

    @Before
    public void openScanScreen() throws Exception {
        // The barcode scanner app is installed.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // The scanner's activity and a default-category filter for SCAN are added to the shadow
        // package manager so the scan intent resolves to an installed app when the button is
        // clicked.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);

        // A user known to the server and marked with validToken, so that launching EliseActivity
        // goes on to QRCodeActivity, as the next two lines require.
        registered(registerOnServer("luca.verdi@example.it", "2468")).putBoolean("validToken", true).apply();
        Robolectric.buildActivity(EliseActivity.class).setup();
        qr = launch(started(QRCodeActivity.class));
    }

    /** Presses the scan button and answers as the scanner app: contents null is a cancelled scan. */
    private void scan(String contents) throws Exception {
        qr.findViewById(R.id.button_qrcode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(SCAN, request.intent.getAction());
        assertEquals("com.google.zxing.client.android", request.intent.getPackage());
        assertEquals(SCAN, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // A null contents is answered with RESULT_CANCELED and anything else with RESULT_OK; the
        // same extras are sent in both cases.
        shadowOf(qr).receiveResult(request.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private AlertDialog autoPairDialog() throws Exception {
        // The app sets qrCode to true only after the code is accepted, so the test waits for it
        // before checking the stored code, the toast and the auto-pair dialog.
        waitFor(() -> prefs().getBoolean("qrCode", false));
        assertEquals("ELISE-0001", prefs().getString("result_qr_code", null));
        assertToast(R.string.srvManQrOK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(qr.getString(R.string.srvManDlgAutoPair), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void knownCodeIsStoredAndAutoPairingLeadsToPairing() throws Exception {
        scan("ELISE-0001");
        autoPairDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launch(started(EliseActivity.class));
        started(PairingActivity.class);
    }

    @Test
    public void emptyOrUnknownCodeScansAgainAndNoMeansPairedByHand() throws Exception {
        scan(null);
        assertToast(R.string.qrCodeNotCorrect);
        // A cancelled scan shows its toast and starts QRCodeActivity again for another try.
        started(QRCodeActivity.class);

        scan("ELISE-9999");
        started(QRCodeActivity.class);
        assertToast(R.string.srvManQrNotValid);
        // The unknown code leaves no qrCode key at all, not even a false value.
        assertFalse(prefs().contains("qrCode"));

        scan("ELISE-0001");
        // Declining automatic pairing starts EliseActivity again and still sets both paired and
        // pairedByHand.
        autoPairDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        started(EliseActivity.class);
        assertTrue(prefs().getBoolean("paired", false));
        assertTrue(prefs().getBoolean("pairedByHand", false));
    }
}
