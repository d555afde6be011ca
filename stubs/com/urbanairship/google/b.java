package com.urbanairship.google;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

/*
 * Stand-in for the push SDK's Play services helper, under its shipped short names, which no
 * reachable registry serves.
 */
public final class b {
    private static final String TAG = "UrbanAirship";

    /**
     * @return whether the Play Store is installed
     */
    public static boolean c(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks for the Play services status and logs it.
     */
    public static void a(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Log.i(TAG, "Google Play services status: " + status);
    }
}
