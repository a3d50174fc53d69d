/*
 * Shows the user's trips as a list loaded from the server one page at a time. onStart empties the
 * list and asks for the first page with "from" set to 0. Each page handed to printTripListView is
 * appended, the adapter is rebuilt and the saved scroll row restored. onScroll asks for the next
 * page, starting at the current item count, once the last row comes into view, until a page
 * shorter than ten marks the end. The menu opens the other screens.
 */
package it.weltenex.elise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import it.weltenex.elise.R;
import it.weltenex.elise.model.Trip;
import it.weltenex.elise.utility.CustomizeArrayAdapter;
import it.weltenex.elise.utility.Utility;

import java.util.ArrayList;

/**
 * {@link Activity} Travel Activity class
 * <p/>
 * A class that rapresents the Travel activity
 */

public class TripListActivity extends CoreActivity implements AbsListView.OnScrollListener {

    public static Context ctx;
    public static TripListActivity tripListActivityRef;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listview;
    /**
     * Grows with each page; replaced in every onStart so coming back to the screen reloads from
     * the start.
     */
    private ArrayList<Trip> trips;
    /**
     * Set when a page has fewer than ten trips; after that onScroll sends no more requests.
     */
    private boolean isFinished = false;
    private int position = 0;
    /**
     * Item count for which the last page request was sent; reset to 0 in onStart.
     */
    private int preLast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_travel);

        setDataActionBar("Lista Viaggi");

        listview = (ListView) findViewById(R.id.travels_list);
        ctx = this;
        tripListActivityRef = this;
        activityReference = this;
    }

    @Override
    protected void onStart(){
        super.onStart();

         trips = new ArrayList<>();

        isFinished = false;
        preLast = 0;

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("from", 0);
        // richiedo l'elenco dei viaggi al server
        if(EliseActivity.serverManager != null) {
            EliseActivity.serverManager.setCtx(ctx);
            EliseActivity.serverManager.routeToServerSynchronous(P.getProperty("ENDPOINT_TRIP_LIST"), jsonObject);
        }
    }

    public void printTripListView(ArrayList<Trip> fromTrips){

        // Ten is treated as the page size: a page of 7 ends the paging, while a page of exactly 10
        // lets one more request go out, which ends it if it brings fewer.
        if(fromTrips.size() < 10)
            isFinished = true;

        trips.addAll(fromTrips);

        // A new adapter over the whole list resets the scroll to the top, so setSelection then
        // jumps back to the saved row.
        listview.setAdapter(new CustomizeArrayAdapter(this, trips));
        listview.setOnScrollListener(this);

        listview.setSelection(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_travel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.recognition_activity:

                Intent implEliseIntent = new Intent(ctx,EliseActivity.class);
                implEliseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(implEliseIntent);

                return true;

            case R.id.real_time_activity:

                Intent realTimeActivityIntent = new Intent(ctx,RealTimeActivity.class);
                realTimeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(realTimeActivityIntent);

                return true;

            case R.id.configuration:

                Utility.resetConfiguration(ctx);

                return true;

            case R.id.dashboard:

                Intent dashboardIntent = new Intent(ctx,Dashboard.class);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(dashboardIntent);

                return true;

            default:
                // Returning false lets normal menu handling continue for other items.
                return false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if(!isFinished){
            switch(lw.getId()) {
                case R.id.travels_list:
                    // Determine if the last item is visible.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    // Example: rows 5 to 9 visible out of 10 give lastItem 10, equal to the total,
                    // so trips from 10 are requested; preLast then blocks repeats until a new page
                    // raises the total.
                    if(lastItem == totalItemCount) {
                        if(preLast != lastItem){ //to avoid multiple calls for last item
                            preLast = lastItem;

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("from", totalItemCount);

                            // Saved so printTripListView can bring the list back to this row after
                            // rebuilding the adapter.
                            position = firstVisibleItem;
                            // richiedo l'elenco dei viaggi al server
                            EliseActivity.serverManager.routeToServerSynchronous(P.getProperty("ENDPOINT_TRIP_LIST"), jsonObject);
                        }
                    }
            }
        }
    }
}
