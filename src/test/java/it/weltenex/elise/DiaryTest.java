/*
 * Checks the path from the trip list to the diary: the newest trip is listed first, and clicking
 * it starts DiaryActivity with that trip's id. The diary's line chart then plots the trip's NO2
 * readings in point order, leaving out points without a reading. DiaryActivity.dataPoints is
 * static, so it is cleared before each test; this lets the wait below tell the new reply from an
 * earlier test's.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import it.weltenex.elise.activities.*;
import lecho.lib.hellocharts.model.*;
import lecho.lib.hellocharts.view.LineChartView;

/** Trip diary. */
public class DiaryTest extends JobTestBase {

    @Before
    public void noTripShown() {
        DiaryActivity.dataPoints = null;
    }

    @Test
    public void tripRowOpensItsNo2AlongThePoints() throws Exception {
        Seed seed = new Seed(server);
        // The older trip has its own distinct reading, which shows both that the first row is the
        // newer trip and that the older trip's points stay out of the chart.
        int older = seed.startTrip();
        seed.point(older, TripListTest.at(2024, 3, 14, 18, 0), 45.0703, 7.6869, "WLK", 99999);
        seed.endTrip(older);
        int trip = seed.startTrip();
        seed.point(trip, TripListTest.at(2024, 3, 15, 8, 30), 45.0703, 7.6869, "BKG", 30000);
        // A point with a null reading, which the chart must skip.
        seed.point(trip, TripListTest.at(2024, 3, 15, 8, 35), 45.0720, 7.6869, "BKG", null);
        seed.point(trip, TripListTest.at(2024, 3, 15, 8, 40), 45.0740, 7.6869, "BKG", 41000);
        seed.endTrip(trip);

        seed.home().get().onOptionsItemSelected(new RoboMenuItem(R.id.diary));
        TripListActivity tripList = launch(nextStartedActivity());
        ListView list = (ListView) tripList.findViewById(R.id.travels_list);
        waitFor(() -> list.getAdapter() != null);
        // Robolectric does not create list rows on its own; populateItems builds them so
        // getChildAt(0) returns a view to click.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DiaryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(trip, intent.getIntExtra("tripId", -1));
        DiaryActivity diary = launch(intent);
        LineChartView chart = (LineChartView) diary.findViewById(R.id.chart_diary);
        // ServerManager sets dataPoints and calls initGraph in the same reply.
        waitFor(() -> DiaryActivity.dataPoints != null);

        // The point without a reading is left out; the others keep their order.
        List<PointValue> values = chart.getLineChartData().getLines().get(0).getValues();
        assertEquals(2, values.size());
        assertEquals(30000f, values.get(0).getY(), 0f);
        assertEquals(41000f, values.get(1).getY(), 0f);
    }
}
