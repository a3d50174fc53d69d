// Stand-in for Google Play services' ConnectionResult (the real library cannot be had here): only what this app calls.
package com.google.android.gms.common;

/**
 * Result of a Play services check or connection. SUCCESS is the real Play services value; the
 * app offsets its toast message ids by the check's result code.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
