/*
 * Launches Main under Robolectric and checks its start, deep links, back navigation, missing Play
 * services, connectivity broadcasts, file chooser and location results, and the Android JavaScript
 * global. Tests read the WebView through its shadow, which records loaded addresses, history, back
 * calls and registered interfaces. The two nested classes at the end supply the engine's parsing
 * of a chooser result and the page's chooser request.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.quameren.wrapper.bundle.WebLanguage;
import com.quameren.wrapper.javascript.AndroidJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String HOME = "https://www.localhost/en/home";

    @Test
    public void startLoadsLocalizedHomeAndFirstFinishedPageShowsWebView() {
        // Before any page finishes, the splash shows and the web view is hidden, and the start
        // address is the localized HOME.
        Main main = Host.launch(null).get();
        ShadowWebView webView = shadowOf(main.mWebView);
        assertEquals(HOME, webView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.mSplashLayout.getVisibility());
        assertEquals(View.GONE, main.mWebView.getVisibility());
        // The Android global is registered during start.
        assertTrue(webView.getJavascriptInterface("Android") instanceof AndroidJsBridge);

        // The first finished page swaps the splash for the web view.
        webView.getWebViewClient().onPageFinished(main.mWebView, HOME);
        assertEquals(View.GONE, main.mSplashLayout.getVisibility());
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
    }

    @Test
    public void webLanguageFallsBackToFirstOfLanguages() {
        // German is among the languages in the test settings and is kept; Italian is not, so the
        // first, en, is used.
        assertEquals("de", new WebLanguage().resolve(Locale.GERMAN, MainApplication.getGlobalProps()));
        assertEquals("en", new WebLanguage().resolve(Locale.ITALIAN, MainApplication.getGlobalProps()));
    }

    @Test
    public void deepLinkLoadsPathOnAppServerOnlyAndDumpsExtras() {
        // A deep-link path is appended to the app server as given, with no language segment.
        Main main = Host.launch("/messages").get();
        ShadowWebView webView = shadowOf(main.mWebView);
        assertEquals("https://www.localhost/messages", webView.getLastLoadedUrl());

        // A later intent loads its path the same way, and its extras are logged under the
        // BundleTools tag as [key=value].
        main.onNewIntent(new Intent().putExtra("com.quameren.url", "/profile/7"));
        assertEquals("https://www.localhost/profile/7", webView.getLastLoadedUrl());
        assertEquals(1, Host.logged("CMWrapper-BundleTools", "[com.quameren.url=/profile/7]"));

        // A path beginning with @ is not appended; Main loads HOME instead.
        main.onNewIntent(new Intent().putExtra("com.quameren.url", "@evil.example/x"));
        assertEquals(HOME, webView.getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryThenHomeThenLeaves() {
        Main main = Host.launch("/messages").get();
        ShadowWebView webView = shadowOf(main.mWebView);
        // Only the deep link is in history, so back cannot step back: Main loads HOME and stays
        // open.
        webView.pushEntryToHistory("https://www.localhost/messages");

        main.onBackPressed();
        assertEquals(HOME, webView.getLastLoadedUrl());
        assertFalse(main.isFinishing());

        // With HOME then search in history, back steps once with goBack and lands on HOME.
        webView.pushEntryToHistory(HOME);
        webView.pushEntryToHistory("https://www.localhost/en/search");
        main.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertEquals(HOME, main.mWebView.getUrl());

        // On HOME, back no longer calls goBack and Main finishes.
        main.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingPlayServicesShowsDialogAndSkipsWebViewSetup() {
        // launchBare skips Play services: a dialog shows, the WebView gets no client and no
        // address, and Main stays open.
        Main main = Host.launchBare(null).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main.mWebView).getWebViewClient());
        assertNull(shadowOf(main.mWebView).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void connectivityChangesReachMainOnceUntilDestroyed() {
        ActivityController<Main> controller = Host.launch(null);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network drops and two identical broadcasts follow; the receiver passes on only the
        // first change, so Main logs its callback once.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcasts and runs what they post before the log is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.logged("CMWrapper-Main", "Callback from Connection going away DONE"));
        // Main also logs Foreground: true once, since the activity is resumed here.
        assertEquals(1, Host.logged("CMWrapper-Main", "Foreground: true"));

        // After destroy no receiver is left for the connectivity action, so Main unregisters its
        // own.
        controller.destroy();
        assertTrue(shadowOf((android.app.Application) app)
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    /**
     * Uses the EngineFileChooser shadow below so that parseResult returns the picked URI.
     */
    @Test
    @Config(shadows = EngineFileChooser.class)
    public void fileChooserAndLocationResultsReachThePage() {
        Main main = Host.launch(null).get();
        WebChromeClient chrome = shadowOf(main.mWebView).getWebChromeClient();
        Uri[][] files = new Uri[1][];
        ValueCallback<Uri[]> fileCallback = value -> files[0] = value;
        chrome.onShowFileChooser(main.mWebView, fileCallback, new Chooser());
        // The chooser's intent is started for result with code 8500; Main's result for that code
        // reaches the page's callback with the picked URI.
        assertEquals(8500, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Uri picked = Uri.parse("content://media/photo/1");
        main.onActivityResult(8500, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, files[0][0]);

        boolean[] allowed = new boolean[1];
        // allowed[0] records what the page is told.
        GeolocationPermissions.Callback locationCallback = (origin, allow, retain) -> allowed[0] = allow;
        chrome.onGeolocationPermissionsShowPrompt("https://www.localhost", locationCallback);
        // The location prompt requests the permission with code 9500, and a grant for that code
        // tells the page yes.
        assertEquals(9500, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(9500, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }

    @Test
    public void androidGlobalShowsMainsAlert() {
        Main main = Host.launch(null).get();
        ((AndroidJsBridge) shadowOf(main.mWebView).getJavascriptInterface("Android")).showActivityAlert("Profile saved");
        // The bridge posts the alert to the UI thread, so the looper is idled before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Profile saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The web engine's reading of the chooser's result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineFileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK yields the one picked URI; any other code yields null.
            return resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
        }
    }

    /** The page's file chooser request. */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The intent CMWebChromeClient starts for result: a picker for images.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
