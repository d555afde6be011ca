/*
 * Reads the installed WebView package's version, treats release 53 as the broken one, and opens
 * that package's store page. getWebViewVersion feeds isCtBroken, and openUpdatePage builds its
 * market: address from the same package's name.
 */
package com.quameren.wrapper.bundle.security;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

/*
 * Finds the WebView releases whose certificate transparency check fails every secure connection,
 * and sends the user to their update.
 */
public final class CertTransparencyChecker {
    private static final String TAG = "CMWrapper-CertTransparencyChecker";

    private CertTransparencyChecker() {
    }

    /**
     * @return the version name of the device's WebView package, or "unknown"
     */
    public static String getWebViewVersion() {
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        // No WebView package, or one without a version name, gives "unknown", which never matches
        // the "53." prefix.
        if (webViewPackage == null || webViewPackage.versionName == null) {
            return "unknown";
        }
        return webViewPackage.versionName;
    }

    /**
     * @return 'true' on the broken releases, major version 53
     */
    public static boolean isCtBroken() {
        // The prefix includes the dot, so "53.0.2785.124" matches and "530.1" does not.
        return getWebViewVersion().startsWith("53.");
    }

    public static void onCtBrokenDialogShown(Activity activity) {
        Log.i(TAG, "Update dialog shown for WebView " + getWebViewVersion());
    }

    /**
     * Opens the store page of the device's WebView package.
     */
    public static void openUpdatePage(Activity activity) {
        // The id goes into a market: details URI, e.g. details?id=com.google.android.webview for
        // the system WebView.
        String packageName = WebView.getCurrentWebViewPackage().packageName;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
