// Stand-in for Google Maps' Marker (the real library cannot be had here): what this app calls, plus getPosition, which the tests read.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker.
 */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Asks the map's InfoWindowAdapter for the window's view and puts it on screen inside the
     * map fragment's view.
     */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
