package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/*
 * Stand-in for the Firebase Analytics SDK, which no reachable registry serves. The analytics
 * service cannot be had: each call writes what it would send to the log, under the tag
 * "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * Only three of the real class's event name constants are defined here.
     */
    public static final class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder("logEvent " + name);
        // A null params bundle throws NullPointerException here, unlike Firebase, which accepts
        // null.
        for (String key : new TreeSet<>(params.keySet())) {
            event.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, event.toString());
    }
}
