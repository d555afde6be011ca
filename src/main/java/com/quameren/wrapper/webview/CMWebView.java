/*
 * Holds the wrapper's web view state and relays load outcomes to one CMWebViewEventHandler. Load
 * and failure calls update loaded or spaViewState first, then notify the handler. loadHome builds
 * the start address from the shared settings and the device language. A retry asks shouldReload,
 * which reads and clears nextAction. CMWebChromeClient parks file chooser and geolocation
 * callbacks in the package-private fields, and the two handle methods answer each of them once.
 */
package com.quameren.wrapper.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quameren.wrapper.MainApplication;
import com.quameren.wrapper.bundle.WebLanguage;

import java.util.Locale;
import java.util.Properties;

/*
 * The web view that shows the app server's single-page site. It keeps which screen the site is in
 * and tells its event handler when pages load or fail.
 */
public class CMWebView extends WebView {
    /**
     * "ok" while the site shows; "error" and "offline" while those screens show.
     */
    public String spaViewState = "ok";

    /**
     * Set to "ok" when the next retry should reload the current page.
     */
    public String nextAction;

    /**
     * Set by setEventHandler; the load and error methods call it without a check, so it must be
     * set before the first page event.
     */
    private CMWebViewEventHandler eventHandler;
    private boolean loaded;

    /**
     * The page's file chooser callback, waiting for the chooser's result.
     */
    ValueCallback<Uri[]> filePathCallback;

    /**
     * The page's geolocation request, waiting for the permission's result.
     */
    String geolocationOrigin;
    GeolocationPermissions.Callback geolocationCallback;

    public CMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventHandler(CMWebViewEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean hasLoaded() {
        return loaded;
    }

    /**
     * loaded is set before the handler runs, so hasLoaded already answers true inside its
     * callbacks.
     */
    public void onFirstLoad(Uri uri) {
        loaded = true;
        eventHandler.onNewPage(uri.toString());
        eventHandler.onFirstLoadFinished(uri, true);
    }

    public void onSubsequentLoad(Uri uri) {
        eventHandler.onNewPage(uri.toString());
        eventHandler.onSubsequentLoadFinished(uri);
    }

    public void showErrorPage(Uri uri) {
        spaViewState = "error";
        eventHandler.onSPAError(uri);
    }

    public void showOfflinePage(Uri uri) {
        spaViewState = "offline";
        eventHandler.onOffline(uri);
    }

    /**
     * Loads the home page in the device's web language.
     */
    public void loadHome() {
        // Back to "ok" as soon as the home load starts, whatever screen was showing.
        spaViewState = "ok";
        Properties props = MainApplication.getGlobalProps();
        String lang = new WebLanguage().resolve(Locale.getDefault(), props);
        loadUrl("https://" + props.getProperty("appServer") + "/" + lang + props.getProperty("homeUrl"));
    }

    /**
     * Whether a retry should reload the current page; the pending action is used up either way.
     */
    public boolean shouldReload() {
        // Only the exact "ok" counts; null or any other value means no reload, and on a reload
        // spaViewState returns to "ok".
        boolean reload = "ok".equals(nextAction);
        if (reload) {
            spaViewState = nextAction;
        }
        nextAction = null;
        return reload;
    }

    /**
     * Hands the file chooser's result to the page.
     */
    public void handleActivityResult(int resultCode, Intent intent) {
        if (filePathCallback != null) {
            // parseResult turns the chooser's result code and intent into the picked URIs; the
            // callback is then cleared, so a later result with no pending request is ignored.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
        }
    }

    /**
     * Tells the page whether it may use the device's location.
     */
    public void handlePermissionResult(int[] grantResults) {
        if (geolocationCallback != null) {
            // An empty array, as when the permission request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // false for retain keeps the WebView from remembering the answer, so the origin is
            // asked again next time.
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            geolocationCallback = null;
        }
    }
}
