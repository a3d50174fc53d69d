// Stand-in for Google Play services' Api (the real library cannot be had here): only the type, which is all this app uses.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient is built with (LocationServices.API, ActivityRecognition.API).
 */
public final class Api {
}
