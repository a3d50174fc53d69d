/*
 * Dashboard screen that asks the server for an exposure summary and turns the reply into minute
 * counters, two bubble gauges, a radar chart of NO2 per activity and a grouped bar chart of NO2
 * per hour. The data flows in three steps: onCreate sets up empty charts and fires the request,
 * parseJsonStream copies the JSON into the instance fields, and initAllCharts builds every chart's
 * data from those fields and redraws. initAllCharts therefore depends on parseJsonStream having
 * run first, because the hour arrays start out null. The menu opens the other screens or resets
 * the configuration.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.utils.LargeValueFormatter;

import it.weltenex.elise.R;
import it.weltenex.elise.utility.Log;
import it.weltenex.elise.utility.Utility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import lecho.lib.hellocharts.model.BubbleChartData;
import lecho.lib.hellocharts.model.BubbleValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.BubbleChartView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard extends CoreActivity {
    /**
     * Set in onCreate, so code outside the activity can reach the live dashboard, for instance to
     * hand it the server response.
     */
    public static Dashboard dashboardActivityReference;
    /**
     * With the start-of-input anchor as delimiter, a Scanner returns the whole remaining stream as
     * a single token.
     */
    private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";
    private BubbleChartView chart_bubble1, chart_bubble2, chart_bubble3;
    private RadarChart mChart;
    /**
     * Twenty-four hour labels used as the bar chart's x values; their count also sizes the
     * per-hour arrays filled in parseJsonStream.
     */
    protected final String[] mHours;
    BarChart chart_multiBar;

    /**
     * Radius of the grey reference bubble; the coloured bubble is drawn at half this size.
     */
    final int BUBBLE_MAX = 10;

    // Stuff are sent from the server
    int minutes_total;
    int minutes_running;
    int minutes_still;
    int minutes_walking;
    int minutes_vehicle;
    int minutes_cycling;
    int bubble1_val;
    int bubble3_val;

    /**
     * Both stay null until parseJsonStream runs; generateMultiBarData reads their lengths without
     * a null check.
     */
    double[] no2_per_hour_current = null;
    double[] no2_per_hour_mean = null;
    /**
     * One NO2 average for one activity code, plus graphicId, the radar axis slot where the point
     * is drawn.
     */
    class ActivityInfo {
        public int graphicId = -1;
        public String activityId = null;
        public double no2;

        public ActivityInfo(String actId, int graphId, double no2_val){
            activityId = actId;
            graphicId = graphId;
            no2       = no2_val;
        }

        /**
         * Maps a server activity code to its Italian display label; a code not listed returns
         * null, which shows as an empty axis label.
         */
        public String getActivityDesc(){
            String actDesc = null;
            switch (activityId) {
                case  "FOT" :actDesc = "A Piedi";         break;
                case  "VHL" :actDesc = "In Macchina";     break;
                case  "UKN" :actDesc = "Non Riconosciuta";break;
                case  "TLT" :actDesc = "Tilting";         break;
                case  "STL" :actDesc = "Fermo";           break;
                case  "BKG" :actDesc = "In Bici";         break;
                case  "WLK" :actDesc = "Camminando";      break;
                case  "RNG" :actDesc = "Correndo";        break;
            }
            return  actDesc;
        }
    }
    /**
     * Keyed by activity code, so a code repeated in the JSON keeps only the last value read.
     */
    Map<String, ActivityInfo> no2_per_activity_current = new HashMap<>();
    Map<String, ActivityInfo> no2_per_activity_mean = new HashMap<>();

    private Context ctx;


    public Dashboard() {
        ctx = this;
        mHours = new String[]{
                "00:00", "01:00", "02:00", "03:00", "04:00", "05:00",
                "06:00", "07:00", "08:00","09:00", "10:00", "11:00", "12:00",
                "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00",
                "20:00", "21:00", "22:00", "23:00"
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setDataActionBar and the createChart calls, because they
        // look views up by id.
        setContentView(R.layout.activity_dashboard);
        dashboardActivityReference = this;
        setDataActionBar("Dashboard");

        chart_bubble1 = createChart_bubble(R.id.bubble_chart_1);
        chart_bubble3 = createChart_bubble(R.id.bubble_chart_3);
        mChart = createChart_spider(R.id.chart_radar);
        chart_multiBar = createChart_multiBar(R.id.chart_multibar);

        //Populating fields from Server response
        EliseActivity.serverManager.setCtx(ctx);
        // The reply is loaded asynchronously; the charts stay empty until it has been parsed and
        // initAllCharts has run. The endpoint comes from CoreActivity.P, which must already be
        // loaded.
        EliseActivity.serverManager.routeToServer(CoreActivity.P.getProperty("ENDPOINT_DASHBOARD"), null);
    }


    /**
     * Must run on the UI thread after parseJsonStream. It fills the text counters, then rebuilds
     * each chart's data and forces a redraw, so calling it again after a new parse replaces the
     * old values.
     */
    public void initAllCharts() {
        TextView txt_minutes_total = (TextView) findViewById(R.id.minutes_total);
        txt_minutes_total.setText(minutes_total + " minuti");

        TextView txt_minutes_still = (TextView) findViewById(R.id.minutes_still);
        txt_minutes_still.setText(minutes_still + "");

        TextView txt_minutes_walking = (TextView) findViewById(R.id.minutes_walking);
        txt_minutes_walking.setText(minutes_walking + "");

        TextView txt_minutes_running = (TextView) findViewById(R.id.minutes_running);
        txt_minutes_running.setText(minutes_running + "");

        TextView txt_minutes_cycling = (TextView) findViewById(R.id.minutes_cycling);
        txt_minutes_cycling.setText(minutes_cycling + "");

        TextView txt_minutes_vehicle = (TextView) findViewById(R.id.minutes_vehicle);
        txt_minutes_vehicle.setText(minutes_vehicle + "");

        // The first gauge shows the peak value with no suffix, and the second shows the
        // over-threshold count in blue.
        generateBubbleData(chart_bubble1, bubble1_val, "", ChartUtils.COLOR_ORANGE);
        generateBubbleData(chart_bubble3, bubble3_val, " min", ChartUtils.COLOR_BLUE);

        generateSpiderData(mChart);
        generateMultiBarData(chart_multiBar);

        chart_multiBar.notifyDataSetChanged();
        chart_multiBar.invalidate();

        mChart.notifyDataSetChanged();
        mChart.invalidate();

         // Bars grow from left to right over 3000 ms.
         chart_multiBar.animateX(3000);
    }

    /**
     * Sets only the look and interaction of the chart; data is attached later by
     * generateMultiBarData.
     */
    private BarChart createChart_multiBar(final int res_id) {
        //chart init and drawing settings
        BarChart chart = (BarChart) findViewById(res_id);
        chart.setDescription("");
        chart.setPinchZoom(false);
        chart.setVerticalScrollBarEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.WHITE);
        return chart;
    }

    /**
     * Builds two bar sets over the same 24 x indices, today's hourly mean and the overall hourly
     * mean. Index i of each array becomes x index i, so a bar sits under mHours[i].
     */
    private void generateMultiBarData(BarChart chart) {
        int i;

        // current-day graph
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        // parseJsonStream sizes both arrays to mHours.length, so every hour gets a bar, and hours
        // with no data get height 0.
        for (i = 0; i < no2_per_hour_current.length; i++) {
            float val = (float) no2_per_hour_current[i]; 
            yVals1.add(new BarEntry(val, i));
        }

        // absolute mean graph
        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
        for (i = 0; i < no2_per_hour_mean.length; i++) {
            float val = (float) no2_per_hour_mean[i];
            yVals2.add(new BarEntry(val, i));
        }

        
        BarDataSet set1 = new BarDataSet(yVals1, "Media Giornaliera");
        set1.setColor(getResources().getColor(R.color.dashboard_ltBlue));

        BarDataSet set2 = new BarDataSet(yVals2, "Media Assoluta");
        set2.setColor(getResources().getColor(R.color.dashboard_blue));

        set1.setDrawValues(false); // no writings on top of bars
        set2.setDrawValues(false);

        set1.setBarSpacePercent(0);// bars attached to eachother
        set2.setBarSpacePercent(0);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);
        dataSets.add(set2);

        // With two data sets, the library draws the two bars for each hour side by side as one
        // group.
        BarData data = new BarData(mHours, dataSets);
        data.setGroupSpace(80f);// hours attached to eachother

        chart.setData(data);
        chart.invalidate();

        // customizing
        int labels_color = getResources().getColor(R.color.dashboard_charts_text);
        Legend l = chart.getLegend();
        l.setTextColor(labels_color);
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);

        XAxis xl = chart.getXAxis();
        xl.setTextColor(labels_color);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(labels_color);
        // Shortens large axis values with magnitude suffixes so the labels stay narrow.
        leftAxis.setValueFormatter(new LargeValueFormatter());
        // Leaves 25% empty space above the tallest bar so that the legend drawn inside the chart
        // does not cover it.
        leftAxis.setSpaceTop(25f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Sets the chart's look only; entries and labels are built later in generateSpiderData.
     */
    private RadarChart createChart_spider(final int res_id) {
        RadarChart chart = (RadarChart) findViewById(res_id);

        //chart init
        chart.setDescription("");//no description

        chart.setWebLineWidth(1.5f);
        chart.setWebLineWidthInner(0.75f);
        chart.setWebAlpha(100);
        chart.setBackgroundColor(Color.WHITE);

        return chart;
    }

    /**
     * Builds one polygon for today and one for the overall mean over the activities in the mean
     * map. Each Entry uses graphicId as its x index, which places it on that activity's axis
     * whatever order the HashMap iterates in.
     */
    public void generateSpiderData(RadarChart chart) {
        // current-day graph
        ArrayList<Entry> yVals_current = new ArrayList<Entry>();
        for (ActivityInfo ai : no2_per_activity_current.values()){
            yVals_current.add(new Entry( (float)ai.no2, ai.graphicId));
        }

        ArrayList<Entry> yVals_mean = new ArrayList<Entry>();
        for (ActivityInfo ai : no2_per_activity_mean.values()){
            yVals_mean.add(new Entry( (float)ai.no2, ai.graphicId));
        }



        // Labels are sized by the mean map and filled by graphicId, so those ids must run from 0
        // to size-1. Current-day points take the ids of the same activities in the mean map, so
        // the two polygons line up. An unknown code leaves its label null.
        String[] labels = new String[no2_per_activity_mean.size()] ;

        for (ActivityInfo ai : no2_per_activity_mean.values()) {
            labels[ai.graphicId] = ai.getActivityDesc() ;
        }


        ArrayList<String> xVals = new ArrayList<String>();
        // The xVals list order fixes axis order: axis k shows the label of the activity whose
        // graphicId is k.
        for ( String s : labels ) xVals.add ( s );

        RadarDataSet set1 = new RadarDataSet(yVals_current, "Media Giornaliera");
        set1.setColor(getResources().getColor(R.color.dashboard_ltBlue));
        set1.setDrawFilled(true);
        set1.setLineWidth(2f);

        RadarDataSet set2 = new RadarDataSet(yVals_mean, "Media Assoluta");
        set2.setColor(getResources().getColor(R.color.dashboard_blue));
        set2.setDrawFilled(true);
        set2.setLineWidth(2f);

        ArrayList<RadarDataSet> sets = new ArrayList<RadarDataSet>();
        sets.add(set1);
        sets.add(set2);

        RadarData data = new RadarData(xVals, sets);
        data.setValueTextSize(8f);
        data.setDrawValues(false);

        chart.setData(data);
        chart.invalidate();

        // customizing
        int labels_color = getResources().getColor(R.color.dashboard_charts_text);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setTextColor(labels_color);

        YAxis yAxis = chart.getYAxis();
        yAxis.setLabelCount(5);
        yAxis.setTextSize(9f);
        // Anchors the radial scale at 0, so the size of a polygon reflects the absolute NO2 level.
        yAxis.setStartAtZero(true);
        yAxis.setTextColor(labels_color);

        Legend l = chart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);
        l.setTextColor(labels_color);
    }

    /**
     * Package-private helper; turns off zoom so the gauge cannot be moved away from its fixed
     * bubbles.
     */
    BubbleChartView createChart_bubble(int resource_id) {
        BubbleChartView chart = (BubbleChartView) findViewById(resource_id);
        chart.setZoomEnabled(false);
        chart.setBackgroundColor(Color.WHITE);

        return chart;
    }

    /**
     * Draws a gauge as a grey reference bubble with a coloured bubble in front, both at the
     * origin. The number is shown only as the coloured bubble's label, so 37 and 3 draw bubbles of
     * the same size.
     */
    private void generateBubbleData(BubbleChartView chart, int val, String suffix, int color) {

        // inner bubble is always drawn at half the size of the reference bubble
        float value = BUBBLE_MAX / 2.0f;
        float value_max = (float) BUBBLE_MAX;

        List<BubbleValue> values = new ArrayList<BubbleValue>();

        int lightGrey = Color.parseColor("#DDDDDD");
        // Added first, so the larger grey bubble is drawn underneath and the coloured bubble stays
        // visible on top.
        BubbleValue riferimento = new BubbleValue(0, 0, value_max, lightGrey);
        BubbleValue valore = new BubbleValue(0, 0, value, color);
        valore.setLabel("" + val);

        values.add(riferimento);
        values.add(valore);
        BubbleChartData data = new BubbleChartData(values);
        data.setHasLabels(true);
        data.setHasLabelsOnlyForSelected(false);
        data.setValueLabelBackgroundAuto(false);

        data.setValueLabelBackgroundColor(color);
        data.setValueLabelTextSize(20);
        // Removing both axes leaves only the two bubbles and the label.
        data.setAxisXBottom(null);
        data.setAxisYLeft(null);

        chart.setBubbleChartData(data);
        chart.setValueTouchEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for the four handled items; false tells the framework to continue its
        // own handling.
        boolean selected = true;

        switch (item.getItemId()) {
            case R.id.recognition_activity:
                Intent implEliseIntent = new Intent(ctx, EliseActivity.class);
                // If the target activity is already on top of the stack, it is reused instead of
                // being stacked again.
                implEliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(implEliseIntent);
                break;
            case R.id.real_time_activity:
                Intent realTimeActivityIntent = new Intent(ctx, RealTimeActivity.class);
                realTimeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(realTimeActivityIntent);
                break;
            case R.id.diary:
                Intent tripActivityIntent = new Intent(ctx, TripListActivity.class);
                tripActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(tripActivityIntent);
				break;
            case R.id.configuration:
                // Only the configuration is reset; the dashboard stays open.
                Utility.resetConfiguration(ctx);
                break;
            default:
                selected = false;
                break;
        }

        return selected;
    }


    /**
     * Reads the whole stream into one string and fills every field that initAllCharts reads. Any
     * missing key or wrong type throws JSONException, so the fields may end up partly updated. An
     * empty stream makes Scanner.next throw NoSuchElementException.
     */
    public void parseJsonStream(InputStream inputStream) throws org.json.JSONException {

        String json = new Scanner(inputStream).useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
        JSONObject jObject = new JSONObject(json);

        bubble1_val = jObject.getInt("peekValue");
        bubble3_val = jObject.getInt("overThreshold");
        // Integer division truncates, so 150 seconds become 2 minutes.
        minutes_total = jObject.getInt("totalTime") / 60; // time is in seconds

        JSONArray activityTime = jObject.getJSONArray("activityTime");

        for (int i = 0; i < activityTime.length(); i++) {
            JSONObject act = activityTime.getJSONObject(i);
            // A repeated code overwrites the earlier value. Counters for codes absent from this
            // reply keep the values from any earlier parse.
            switch (act.getString("activity")) {
                case "STL":
                    minutes_still = act.getInt("time") / 60;
                    break;
                case "WLK":
                    minutes_walking = act.getInt("time") / 60;
                    break;
                case "RNG":
                    minutes_running = act.getInt("time") / 60;
                    break;
                case "BKG":
                    minutes_cycling = act.getInt("time") / 60;
                    break;
                case "VHL":
                    minutes_vehicle = act.getInt("time") / 60;
                    break;
                default:
                    // Codes other than the five counted ones, such as FOT or UKN, are only logged.
                    Log.w("Dashboard.parseJsonStream", "Activity not present!");
                    break;
            }
        }

        int i;
        JSONArray no2AvgByHour = jObject.getJSONArray("no2AvgByHour");
        JSONArray dailyNo2AvgByHour = jObject.getJSONArray("dailyNo2AvgByHour");
        JSONArray no2AvgByActivity = jObject.getJSONArray("no2AvgByActivity");
        JSONArray dailyNo2AvgByActivity = jObject.getJSONArray("dailyNo2AvgByActivity");

        // Each array holds one slot per hour of mHours and is indexed by the "hour" field, so the
        // server may leave hours out (for example the night). Hours with no entry stay 0.0.
        no2_per_hour_mean = new double[mHours.length];
        // An hour outside 0 to 23 throws ArrayIndexOutOfBoundsException; for example
        // {"hour":7,"no2":12.5} sets slot 7 and leaves the rest at 0.0.
        for (i = 0; i < no2AvgByHour.length(); i++) {
            JSONObject val = no2AvgByHour.getJSONObject(i);
            no2_per_hour_mean[val.getInt("hour")] = val.getDouble("no2");
        }

        no2_per_hour_current = new double[mHours.length];
        for (i = 0; i < dailyNo2AvgByHour.length(); i++) {
            JSONObject val = dailyNo2AvgByHour.getJSONObject(i);
            no2_per_hour_current[val.getInt("hour")] = val.getDouble("no2");
        }

        // Cleared first, so activities from an earlier reply do not stay on the radar.
        no2_per_activity_mean.clear();
        for (i = 0; i < no2AvgByActivity.length(); i++) {
            JSONObject val = no2AvgByActivity.getJSONObject(i);
            String activityID = val.getString("activity");
            // The array position becomes graphicId: with entries WLK, VHL, STL, WLK lands on axis
            // 0 and STL on axis 2.
            no2_per_activity_mean.put(activityID, new ActivityInfo( activityID, i, val.getDouble("no2") ) );
        }

        no2_per_activity_current.clear();
        for (i = 0; i < dailyNo2AvgByActivity.length(); i++) {
            JSONObject val = dailyNo2AvgByActivity.getJSONObject(i);
            String activityID = val.getString("activity");
            // Drawn in the slot the mean array gave the same activity, so that each point sits under
            // its own label whatever the order or length of the daily array. An activity missing
            // from the mean array keeps its own position.
            ActivityInfo mean = no2_per_activity_mean.get(activityID);
            // An activity that appears only in the daily array keeps its daily index i, which can
            // land on another activity's axis or on a position the mean array did not fill.
            no2_per_activity_current.put(activityID, new ActivityInfo(activityID, mean != null ? mean.graphicId : i, val.getDouble("no2")));
        }

    }
}
