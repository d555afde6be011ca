/*
 * Exposes one method to the page's JavaScript that hands the message to the Main it was built
 * with, which shows the alert.
 */
package com.quameren.wrapper.javascript;

import android.webkit.JavascriptInterface;

import com.quameren.wrapper.Main;

/*
 * The page's "Android" global.
 */
public class AndroidJsBridge {
    private final Main activity;

    public AndroidJsBridge(Main activity) {
        this.activity = activity;
    }

    /**
     * Shows the page's message in a native alert; called from the page's thread, shown on the UI thread.
     */
    @JavascriptInterface
    public void showActivityAlert(final String errorMessage) {
        activity.runOnUiThread(() -> activity.showActivityAlert(errorMessage));
    }
}
