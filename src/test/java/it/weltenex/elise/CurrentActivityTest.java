package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.implementation.ActivityRecognitionScan;

/** Job 6: current activity. */
public class CurrentActivityTest extends SensorJobTestBase {

    @Test
    public void recognisedCyclingIsStoredAndShownOnHome() throws Exception {
        registeredAndPaired();
        EliseActivity home = launchHome();
        // initialisations started recognition: Play services keep the app's PendingIntent.
        assertEquals(ActivityRecognitionScan.mActivityRecognitionPendingIntent, ActivityRecognitionApi.getPendingIntent());

        recognised(DetectedActivity.ON_BICYCLE, 80);

        assertTrue(prefs().getString("activityJson", null).contains("\"finalActivity\":\"BKG\""));
        TextView text = (TextView) home.findViewById(R.id.info_activity);
        waitFor(() -> "In Bici".contentEquals(text.getText()));
        ImageView image = (ImageView) home.findViewById(R.id.img_activity);
        assertEquals(R.drawable.uomo_bike, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
