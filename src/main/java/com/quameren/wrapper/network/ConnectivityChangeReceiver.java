/*
 * Turns connectivity broadcasts into two listener calls. On each broadcast it asks
 * ConnectivityManager for the active network, compares with the state it last saw, starting from
 * the constructor's value, and calls the listener only when that state flips.
 */
package com.quameren.wrapper.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Tells its listener when the network comes or goes.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public interface ConnectivityListener {
        void onConnectionAvailable();

        void onConnectionUnavailable();
    }

    /**
     * Last state seen; because of it, two broadcasts with the network down give a single
     * onConnectionUnavailable.
     */
    private boolean connected;
    private final ConnectivityListener listener;

    /**
     * @param connected whether the network is up at creation
     * @param listener told of each change
     */
    public ConnectivityChangeReceiver(boolean connected, ConnectivityListener listener) {
        this.connected = connected;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean nowConnected = isNetworkAvailable((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Broadcasts that don't change the state are not passed on.
        if (nowConnected == connected) {
            return;
        }
        connected = nowConnected;
        if (connected) {
            listener.onConnectionAvailable();
        } else {
            listener.onConnectionUnavailable();
        }
    }

    public static boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected yet, counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
