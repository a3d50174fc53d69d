package it.weltenex.elise.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import it.weltenex.elise.R;
import it.weltenex.elise.model.DataPoint;
import it.weltenex.elise.utility.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the NO2 measured along one trip. The trip id comes with the "tripId" extra; the points
 * arrive through ServerManager, which fills dataPoints with jsonParseDataPoints and then calls
 * initGraph.
 */
public class DiaryActivity extends CoreActivity {

    public static DiaryActivity diaryActivityReference;
    /**
     * Points of the trip being shown, in the order the server sends them.
     */
    public static List<DataPoint> dataPoints;
    private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";
    private final String TAG = this.getClass().getSimpleName();
    private LineChartView chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary);
        diaryActivityReference = this;
        activityReference = this;
        setDataActionBar("Diario Viaggio");

        chart = (LineChartView) findViewById(R.id.chart_diary);

        int tripId = getIntent().getIntExtra("tripId", -1);
        Log.d(TAG, "Position data requested for trip " + tripId);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("tripId", tripId);
        // The answer comes back in ServerManager's onPostExecute, which calls initGraph.
        EliseActivity.serverManager.setCtx(this);
        EliseActivity.serverManager.routeToServer(P.getProperty("ENDPOINT_POSDATA_LIST_PER_TRIP"), jsonObject);
    }

    /**
     * Parses the server reply, {"tripId": n, "dataPoints": [point, ...]} with each point
     * {"timestamp": epoch ms, "lat": d, "lng": d, "no2": d, "activityType": DetectedActivity type}.
     * Points whose no2 is null are skipped; an empty reply gives an empty list.
     */
    public static List<DataPoint> jsonParseDataPoints(InputStream inputStream) throws JSONException {
        List<DataPoint> points = new ArrayList<>();
        // "\A" makes the scanner return the whole stream as one token.
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING);
        if (!scanner.hasNext())
            return points;

        JSONObject jObject = new JSONObject(scanner.next());
        JSONArray jArray = jObject.getJSONArray("dataPoints");
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject point = jArray.getJSONObject(i);
            // A point without an NO2 reading has nothing to draw.
            if (point.isNull("no2"))
                continue;
            points.add(new DataPoint(
                    new Date(point.getLong("timestamp")),
                    new LatLng(point.getDouble("lat"), point.getDouble("lng")),
                    point.getDouble("no2"),
                    point.getInt("activityType")));
        }
        return points;
    }

    /**
     * Draws dataPoints as one line: x is the point's position in the trip, y its NO2.
     */
    public void initGraph() {
        List<PointValue> values = new ArrayList<>();
        if (dataPoints != null) {
            for (int i = 0; i < dataPoints.size(); i++) {
                values.add(new PointValue(i, (float) dataPoints.get(i).getNo2()));
            }
        }
        if (values.isEmpty()) {
            showToast(R.string.diaryNoData, Toast.LENGTH_SHORT);
        }

        Line line = new Line(values);
        line.setColor(ChartUtils.COLOR_BLUE);
        line.setHasPoints(true);
        line.setCubic(false);

        List<Line> lines = new ArrayList<>();
        lines.add(line);

        LineChartData data = new LineChartData(lines);
        Axis axisX = new Axis();
        axisX.setName("Rilevazioni");
        Axis axisY = new Axis();
        axisY.setName("NO2");
        axisY.setHasLines(true);
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        chart.setLineChartData(data);
    }
}
