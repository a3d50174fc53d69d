package it.weltenex.elise.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * A point shown on the map, with a label and the time it was taken.
 */
public class PositionInfo {

    private LatLng latLng;
    private String title;
    private Date date;

    public PositionInfo(LatLng latLng, String title, Date date) {
        this.latLng = latLng;
        this.title = title;
        this.date = date;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
