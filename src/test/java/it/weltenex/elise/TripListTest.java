package it.weltenex.elise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import it.weltenex.elise.activities.*;

/** Trip list, with the start's real graphics, so previews are decoded as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripListTest extends JobTestBase {

    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void diaryListsTripsTenAPageWithPreviews() throws Exception {
        Seed seed = new Seed(server);
        for (int i = 1; i <= 10; i++) seed.endTrip(seed.startTrip());
        // The two newest trips, listed first: 300 m in 5 minutes, then about 1.52 km in 25.
        int shortTrip = seed.startTrip();
        seed.point(shortTrip, at(2024, 3, 14, 18, 0), 45.0703, 7.6869, "WLK", 30000);
        seed.point(shortTrip, at(2024, 3, 14, 18, 5), 45.0730, 7.6869, "WLK", 31000);
        seed.endTrip(shortTrip);
        int longTrip = seed.startTrip();
        seed.point(longTrip, at(2024, 3, 15, 8, 30), 45.0703, 7.6869, "BKG", 30000);
        seed.point(longTrip, at(2024, 3, 15, 8, 55), 45.0840, 7.6869, "BKG", 32000);
        seed.endTrip(longTrip);

        // The process's first native decode of a file runs on the main thread: a first one on the
        // loader's worker threads may abort the JVM (JniConstants: class not found).
        BitmapFactory.decodeFile(File.createTempFile("first", ".png").getPath());
        EliseActivity home = seed.home().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.diary));
        Intent intent = nextStartedActivity();
        assertEquals(TripListActivity.class.getName(), intent.getComponent().getClassName());
        TripListActivity tripList = launch(intent);
        ListView list = (ListView) tripList.findViewById(R.id.travels_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(10, list.getAdapter().getCount());

        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        assertEquals("15/03/2024", text(first, R.id.giorno_partenza));
        assertEquals("08:30", text(first, R.id.ora_partenza));
        assertEquals("25", text(first, R.id.durata_totale));
        assertEquals("1.5", text(first, R.id.km_totali));
        assertEquals("km", text(first, R.id.txt_km));
        View second = list.getChildAt(1);
        assertEquals("14/03/2024", text(second, R.id.giorno_partenza));
        assertEquals("5", text(second, R.id.durata_totale));
        assertEquals("300", text(second, R.id.km_totali));
        assertEquals("m", text(second, R.id.txt_km));
        ImageView preview = first.findViewById(R.id.map_short);
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
        assertEquals(100, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // The last row comes into view: the next page is asked from the 10 rows loaded.
        tripList.onScroll(list, 1, 9, 10);
        waitFor(() -> list.getAdapter().getCount() == 12);
        Dialog lastRequest = ShadowDialog.getLatestDialog();
        assertNotNull(lastRequest);
        // That page held fewer than 10 trips: scrolling to the end again asks nothing more.
        tripList.onScroll(list, 3, 9, 12);
        assertSame(lastRequest, ShadowDialog.getLatestDialog());
    }
}
