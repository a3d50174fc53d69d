// Stand-in for Google Play services' ConnectionResult (the real library cannot be had here): only what this app calls.
package com.google.android.gms.common;

/**
 * Result of a Play services check or connection. The codes are the real Play services values;
 * the app offsets its toast message ids by them.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
