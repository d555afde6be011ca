/*
 * Catches the page's file chooser and geolocation prompts, stores each callback on the CMWebView,
 * and starts the matching system request on the activity. Request code 8500 marks the chooser and
 * 9500 the location permission, so the results can be told apart when they come back.
 */
package com.quameren.wrapper.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/*
 * Starts the page's file chooser and location requests; Main hands their results back to the
 * CMWebView.
 */
public class CMWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private final CMWebView webView;

    public CMWebChromeClient(Context context, CMWebView webView) {
        // The context must be an Activity; anything else fails this cast.
        this.activity = (Activity) context;
        this.webView = webView;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        webView.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), 8500);
        // Returning true tells the WebView that filePathCallback will be answered.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        webView.geolocationOrigin = origin;
        webView.geolocationCallback = callback;
        // A second prompt before the answer replaces the stored origin and callback.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9500);
    }
}
