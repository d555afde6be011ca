package com.dalrevex.dalrevex4android.a.a;

import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Dalrevex SDK's error report, under its shipped short name: the error, its tags
 * and its custom data.
 */
public class g {
    private final Throwable error;
    private final List tags;
    private final Map customData;

    public g(Throwable error, List tags, Map customData) {
        this.error = error;
        this.tags = tags;
        this.customData = customData;
    }

    @Override
    public String toString() {
        return "Report " + error.getMessage() + " tags=" + tags + " customData=" + customData;
    }
}
