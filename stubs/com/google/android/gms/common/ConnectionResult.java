/*
 * Stand-in for Play services' com.google.android.gms.common.ConnectionResult
 * (play-services-basement, not on the class path): the availability codes, with the library's
 * values.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int NETWORK_ERROR = 7;
}
