/*
 * Callbacks CMWebView fires: onNewPage followed by a first-load or subsequent-load callback for
 * each load, or onSPAError or onOffline when a load fails.
 */
package com.quameren.wrapper.webview;

import android.net.Uri;

/*
 * Events that the CMWebView tells its handler (Main), so that it can switch between its screens.
 */
public interface CMWebViewEventHandler {
    void onFirstLoadFinished(Uri uri, boolean initialLoadCompleted);

    void onSubsequentLoadFinished(Uri uri);

    void onSPAError(Uri uri);

    void onOffline(Uri uri);

    void onNewPage(String url);
}
