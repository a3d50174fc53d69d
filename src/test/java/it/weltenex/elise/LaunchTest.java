/*
 * Checks a first launch: the application has its database manager and its configuration properties
 * loaded, and the splash shows the round logo with an animation and a custom font. A touch on the
 * splash opens the home screen, and the home, with no registration stored, goes on to the
 * registration screen.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.weltenex.elise.activities.CoreActivity;
import it.weltenex.elise.activities.EliseActivity;
import it.weltenex.elise.activities.EliseSplashScreen;
import it.weltenex.elise.activities.RegistrationActivity;
import it.weltenex.elise.implementation.EliseApplication;
import it.weltenex.elise.utility.RoundImage;

/** Launch. */
public class LaunchTest extends JobTestBase {

    @Test
    public void splashTouchedLeadsToRegistrationWhenNoneIsStored() throws Exception {
        assertNotNull(EliseApplication.getInstance().databaseManager);
        // MINLOCATIONCONFIDENCE is read from the configuration properties, so a value here shows
        // they were loaded.
        assertEquals("3", CoreActivity.P.getProperty("MINLOCATIONCONFIDENCE"));

        EliseSplashScreen splash = Robolectric.buildActivity(EliseSplashScreen.class).setup().get();
        ImageView logo = splash.findViewById(R.id.splashScreen);
        assertTrue(logo.getDrawable() instanceof RoundImage);
        assertNotNull(logo.getAnimation());
        assertNotNull(((TextView) splash.findViewById(R.id.custom_font)).getTypeface());

        // A single down event, with the current uptime as both down time and event time, is enough
        // for the splash to move on.
        long now = SystemClock.uptimeMillis();
        splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent home = nextStartedActivity();
        assertEquals(EliseActivity.class.getName(), home.getComponent().getClassName());

        // Launching the home triggers the redirect; with nothing stored, the next started activity
        // is registration.
        launch(home);
        Intent next = nextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        RegistrationActivity registration = launch(next);
        assertNotNull(registration.findViewById(R.id.button_registration));
    }
}
