// Stand-in for Google Maps' BitmapDescriptor (the real library cannot be had here): only what this app calls.
package com.google.android.gms.maps.model;

/**
 * A marker image; nothing is drawn, so the stand-in keeps no image.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
