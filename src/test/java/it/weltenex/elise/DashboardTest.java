/*
 * Checks that the dashboard, opened from the home menu, shows the figures the server replacement
 * computes from seeded trip points: total and per-activity minutes, bubble labels, one radar
 * corner per activity, and hourly bars for today and overall. openDashboard is the shared path:
 * menu item, started intent, launch, then polling until the bar chart has data. The second test
 * then feeds parseJsonStream a hand-written reply and redraws with initAllCharts. It checks that
 * sparse hours land in their own slots and that a daily array in a different order still reaches
 * its activity's corner.
 */
package it.weltenex.elise;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.*;
import com.github.mikephil.charting.data.*;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import it.weltenex.elise.activities.Dashboard;
import lecho.lib.hellocharts.view.BubbleChartView;

/** Dashboard. */
public class DashboardTest extends JobTestBase {

    /**
     * Returns today's time at hour:minute in the default time zone, with seconds and milliseconds
     * zeroed; for example, todayAt(8, 10) minus todayAt(8, 0) is ten minutes, which is the length
     * of the seeded walking leg.
     */
    private static long todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String text(Dashboard dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * Reads the label of the second bubble (index 1) as a String; the test expects chart 1 to
     * carry 50000 and chart 3 to carry 15.
     */
    private static String bubble(Dashboard dashboard, int id) {
        return new String(((BubbleChartView) dashboard.findViewById(id)).getBubbleChartData().getValues().get(1).getLabelAsChars());
    }

    /** Opens the dashboard from the home menu and waits for the server's figures. */
    private Dashboard openDashboard(Seed seed) throws Exception {
        seed.home().get().onOptionsItemSelected(new RoboMenuItem(R.id.dashboard));
        Intent intent = nextStartedActivity();
        assertEquals(Dashboard.class.getName(), intent.getComponent().getClassName());
        Dashboard dashboard = launch(intent);
        // The bar chart gets data only after the server's reply is parsed, so non-null data marks
        // the dashboard as filled.
        waitFor(() -> ((BarChart) dashboard.findViewById(R.id.chart_multibar)).getData() != null);
        return dashboard;
    }

    @Test
    public void dashboardShowsTheServersFigures() throws Exception {
        // Today: 10 minutes walking, 15 in a vehicle over the threshold (level 30), then still.
        Seed seed = new Seed(server);
        // Each point holds a time, coordinates, an activity code and an NO2 reading. The
        // assertions expect minutes to come from the gaps between points: 8:00 to 8:10 walking
        // gives 10, and 8:10 to 8:25 in a vehicle gives 15. The last STL point adds nothing, for
        // 25 in total.
        int trip = seed.startTrip();
        seed.point(trip, todayAt(8, 0), 45.0703, 7.6869, "WLK", 30000);
        seed.point(trip, todayAt(8, 10), 45.0720, 7.6869, "VHL", 50000);
        seed.point(trip, todayAt(8, 25), 45.0900, 7.6869, "STL", 20000);
        seed.endTrip(trip);

        Dashboard dashboard = openDashboard(seed);
        BarChart bars = (BarChart) dashboard.findViewById(R.id.chart_multibar);

        assertEquals("25 minuti", text(dashboard, R.id.minutes_total));
        assertEquals("10", text(dashboard, R.id.minutes_walking));
        assertEquals("15", text(dashboard, R.id.minutes_vehicle));
        assertEquals("50000", bubble(dashboard, R.id.bubble_chart_1));
        assertEquals("15", bubble(dashboard, R.id.bubble_chart_3));

        // Radar: one corner per activity seen, in the server's order (STL, WLK, VHL).
        RadarData radar = ((RadarChart) dashboard.findViewById(R.id.chart_radar)).getData();
        assertEquals("[Fermo, Camminando, In Macchina]", radar.getXVals().toString());
        for (RadarDataSet set : radar.getDataSets()) {
            assertEquals(3, set.getYVals().size());
            // Each entry's x index selects its expected value, so corners STL, WLK and VHL map to
            // 20000, 30000 and 50000.
            for (Entry e : set.getYVals()) assertEquals(new float[]{20000, 30000, 50000}[e.getXIndex()], e.getVal(), 0f);
        }
        // Bars: 24 hours, today's and the overall average both 33333.33 at 8:00.
        BarData data = bars.getData();
        assertEquals(24, data.getXVals().size());
        // 33333.33 is the mean of the three readings seeded in hour 8: (30000 + 50000 + 20000) /
        // 3.
        assertEquals(33333.33f, data.getDataSets().get(0).getYVals().get(8).getVal(), 0.01f);
        assertEquals(33333.33f, data.getDataSets().get(1).getYVals().get(8).getVal(), 0.01f);
        // Hour 9 has no reading, so its slot holds 0.
        assertEquals(0f, data.getDataSets().get(1).getYVals().get(9).getVal(), 0f);
    }

    @Test
    public void hoursLeftOutAndADailyArrayInItsOwnOrderLandInTheirSlots() throws Exception {
        Dashboard dashboard = openDashboard(new Seed(server));
        // No readings at night, none yet this afternoon; today only in a vehicle.
        dashboard.parseJsonStream(new ByteArrayInputStream(("{'peekValue':300,'overThreshold':0,'totalTime':600,"
                + "'activityTime':[],'no2AvgByHour':[{'hour':8,'no2':100},{'hour':17,'no2':300}],"
                + "'dailyNo2AvgByHour':[{'hour':8,'no2':200}],'no2AvgByActivity':[{'activity':'STL','no2':10},"
                + "{'activity':'WLK','no2':20},{'activity':'VHL','no2':30}],"
                + "'dailyNo2AvgByActivity':[{'activity':'VHL','no2':40}]}").getBytes(StandardCharsets.UTF_8)));
        // initAllCharts redraws from what parseJsonStream just read. That reply uses single
        // quotes, has an empty activityTime, and lists only hours 8 and 17 overall and hour 8
        // today.
        dashboard.initAllCharts();

        BarData bars = ((BarChart) dashboard.findViewById(R.id.chart_multibar)).getData();
        // Data set 0 holds today's figures, so hour 8 shows the daily 200 rather than the overall
        // 100; data set 1 holds the overall figures, with 300 at hour 17.
        assertEquals(200f, bars.getDataSets().get(0).getYVals().get(8).getVal(), 0f);
        assertEquals(300f, bars.getDataSets().get(1).getYVals().get(17).getVal(), 0f);
        RadarData radar = ((RadarChart) dashboard.findViewById(R.id.chart_radar)).getData();
        // The only daily radar entry is VHL; its x index must still point at the In Macchina
        // label, with value 40.
        Entry vehicleToday = radar.getDataSets().get(0).getYVals().get(0);
        assertEquals("In Macchina", radar.getXVals().get(vehicleToday.getXIndex()));
        assertEquals(40f, vehicleToday.getVal(), 0f);
    }
}
