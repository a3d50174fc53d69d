/*
 * Checks activity recognition end to end: once the app is registered and paired, a recognised
 * activity must be written into the stored activity JSON and shown on the home screen. An unusable
 * Play services result must give the general Play services toast, both from the home screen and
 * from the location service. The tests use SensorTestBase helpers (registeredAndPaired,
 * launchHome, recognised, startedService, prefs) to set up the stored state before the home screen
 * is launched.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.ActivityRecognitionScan;
import it.weltenex.elise.services.LocationService;

/** Current activity. */
public class CurrentActivityTest extends SensorTestBase {

    @Test
    public void recognisedCyclingIsStoredAndShownOnHome() throws Exception {
        // Registration and pairing are stored first, so launching the home runs the
        // initialisations that the PendingIntent check below relies on.
        registeredAndPaired();
        EliseActivity home = launchHome();
        // initialisations started recognition: Play services keep the app's PendingIntent.
        assertEquals(ActivityRecognitionScan.mActivityRecognitionPendingIntent, ActivityRecognitionApi.getPendingIntent());

        // ON_BICYCLE is reported with confidence 80, and the assertions expect it stored as the
        // code BKG and shown with the bicycle text and image.
        recognised(DetectedActivity.ON_BICYCLE, 80);

        assertTrue(prefs().getString("activityJson", null).contains("\"finalActivity\":\"BKG\""));
        TextView text = (TextView) home.findViewById(R.id.info_activity);
        // The label updates only after the main looper runs, so it is polled; waitFor gives up
        // with an AssertionError after about 10 s.
        waitFor(() -> "In Bici".contentEquals(text.getText()));
        ImageView image = (ImageView) home.findViewById(R.id.img_activity);
        assertEquals(R.drawable.uomo_bike, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Play services present but unusable (SERVICE_INVALID), a result code with no message of its own. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowInvalidPlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return 9;
        }
    }

    @Test
    @Config(shadows = ShadowInvalidPlayServices.class)
    public void unusablePlayServicesGiveTheGeneralMessage() throws Exception {
        registeredAndPaired();
        launchHome();
        assertEquals(app.getString(R.string.google_play), ShadowToast.getTextOfLatestToast());

        // The toast list is cleared so the next assertion sees only a toast raised by the service,
        // not the one the home screen left.
        ShadowToast.reset();
        startedService(LocationService.class);
        assertEquals(app.getString(R.string.google_play), ShadowToast.getTextOfLatestToast());
    }
}
