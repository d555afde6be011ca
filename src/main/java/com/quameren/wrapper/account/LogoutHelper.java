/*
 * On logout, sets the analytics user id to null for the activity's context, then resets every
 * field of the shared AppModel.
 */
package com.quameren.wrapper.account;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameren.wrapper.model.AppModel;

/*
 * Clears what the app keeps of the signed-in user once they have logged out.
 */
public final class LogoutHelper {
    private LogoutHelper() {
    }

    public static void handleLogout(Activity activity) {
        Log.d("CMWrapper-LogoutHelper", "Logout detected, clearing the user's data");
        FirebaseAnalytics.getInstance(activity).setUserId(null);
        AppModel.getInstance().clear();
    }
}
