// Stand-in for Google Maps' BitmapDescriptor (the real library cannot be had here): only what this app calls.
package com.google.android.gms.maps.model;

/**
 * A marker image; the stand-in only knows the default marker with a hue.
 */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
