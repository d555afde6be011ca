package com.dalrevex.dalrevex4android;

import android.util.Log;

import com.dalrevex.dalrevex4android.a.a.g;

import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Dalrevex error reporter's client, which no reachable registry serves. The
 * reporting server cannot be had: each report is written to the log under the tag "Dalrevex".
 */
public final class DalrevexClient {
    private DalrevexClient() {
    }

    public static void send(Throwable error, List tags, Map customData) {
        g report = new g(error, tags, customData);
        Log.e("Dalrevex", report.toString(), error);
    }
}
