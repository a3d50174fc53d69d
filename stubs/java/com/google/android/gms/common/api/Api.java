// Stand-in for Google Play services' Api (the real library cannot be had here): only what this app calls.
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built with (LocationServices.API, ActivityRecognition.API).
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
