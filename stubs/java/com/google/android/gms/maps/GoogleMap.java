// Stand-in for Google Maps' GoogleMap (the real library cannot be had here): what this app calls, plus getMarkers, getCameraPosition and getInfoWindowMarker, which the tests read, and showInfoWindow, which Marker calls.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing but keeps its markers, camera and info window adapter; nothing taps it,
 * so the click listeners are not kept. The view of a shown info window is added to the map
 * fragment's view (a FrameLayout).
 */
public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private InfoWindowAdapter infoWindowAdapter;
    private FrameLayout container;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    /**
     * Called by SupportMapFragment with its view; a window already shown is put into it.
     */
    void setContainer(FrameLayout container) {
        this.container = container;
        attachInfoWindow();
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update) {
        this.cameraPosition = update.getPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * The markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Removes every marker (and so any shown info window); the camera is kept.
     */
    public void clear() {
        hideInfoWindow();
        markers.clear();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    /**
     * The marker whose info window is shown, or null.
     */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * Used by Marker.showInfoWindow: shows the adapter's getInfoWindow view in place of any
     * earlier window. Without an adapter or a view nothing is shown.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        attachInfoWindow();
    }

    /**
     * Takes the shown window, if any, off screen.
     */
    private void hideInfoWindow() {
        detach(infoWindowView);
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void attachInfoWindow() {
        if (container == null || infoWindowView == null || infoWindowView.getParent() == container) {
            return;
        }
        detach(infoWindowView);
        container.addView(infoWindowView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
