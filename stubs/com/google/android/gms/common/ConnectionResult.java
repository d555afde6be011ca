/*
 * Only two status codes are defined here, while the real class also has others, such as
 * SERVICE_VERSION_UPDATE_REQUIRED.
 */
package com.google.android.gms.common;

/*
 * Stand-in for Play services' ConnectionResult, which no reachable registry serves: the status
 * codes that GoogleApiAvailability answers.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
