/*
 * Map sample holding a timestamp, a coordinate, an NO2 reading and an activity type, with all four
 * fixed at construction since there are no setters. Implementing ClusterItem lets the maps
 * clustering library read the coordinate through getPosition and group nearby points.
 */
package it.weltenex.elise.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

public class DataPoint implements ClusterItem {

    private Date timestamp;
    private LatLng coord;
    private double no2;
    private int activityType;

    public DataPoint(Date timestamp, LatLng coord, double no2, int activityType) {
        this.timestamp = timestamp;
        this.coord = coord;
        this.no2 = no2;
        this.activityType = activityType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * The clustering library calls this to place the item; it returns the stored LatLng object
     * itself.
     */
    @Override
    public LatLng getPosition() {
        return coord;
    }

    public double getNo2() {
        return no2;
    }

    public int getActivityType() {
        return activityType;
    }
}
