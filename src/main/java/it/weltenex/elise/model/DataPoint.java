package it.weltenex.elise.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

/**
 * Map clustering item; getPosition supplies the coordinate the clustering library groups points
 * by.
 */
public class DataPoint implements ClusterItem {

    private Date timestamp;
    private LatLng coord;
    private double no_two;
    private int locomotion_type;

    /**
     * act is stored as the locomotion type later returned by getActivityType.
     */
    public DataPoint(Date timestamp, LatLng coord, double no_two, int act) {
        this.timestamp = timestamp;
        this.coord = coord;
        this.no_two = no_two;
        this.locomotion_type = act;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public LatLng getPosition() {
        return coord;
    }

    public double getNoTwo() {
        return no_two;
    }

    public int getActivityType() {
        return locomotion_type;
    }
}
