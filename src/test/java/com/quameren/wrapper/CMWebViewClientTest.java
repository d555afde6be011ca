/*
 * Drives the WebViewClient that Main installs by calling its callbacks directly, then checks which
 * screen is visible, which intent or dialog results, and what is logged. Every test starts from a
 * launched Main whose home page has already finished, so the web view is showing when the case
 * begins. Dialog clicks go through click(), which idles the main looper so the button handlers
 * have run before the assertions.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CMWebViewClientTest {
    /**
     * The address loadHome builds from the test settings; finishing it brings the web view back.
     */
    private static final String HOME = "https://www.localhost/en/home";

    private Main main;
    private ShadowWebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // launch installs Play services first; without it Main sets no client at all, as MainTest
        // checks.
        main = Host.launch(null).get();
        webView = shadowOf(main.mWebView);
        client = webView.getWebViewClient();
        // Finishing HOME once moves Main from the splash to the web view before each test.
        client.onPageFinished(main.mWebView, HOME);
    }

    @Test
    public void appServerErrorShowsErrorScreenAndRetryShowsPageAgain() {
        // Error -2 on a script from a localhost subdomain still counts as the app's own: the error
        // screen replaces the web view and the failure is logged once under Dalrevex.
        client.onReceivedError(main.mWebView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://cdn.localhost/app.js");
        assertEquals(View.VISIBLE, main.mErrorLayout.getVisibility());
        assertEquals(View.GONE, main.mWebView.getVisibility());
        assertEquals(1, Host.logged("Dalrevex", "ERR_NAME_NOT_RESOLVED"));

        // Retry shows the splash again and reloads once; the next finished page brings the web
        // view back.
        main.mErrorButton.performClick();
        assertEquals(View.VISIBLE, main.mSplashLayout.getVisibility());
        assertEquals(1, webView.getReloadInvocations());
        client.onPageFinished(main.mWebView, HOME);
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
    }

    @Test
    public void foreignHostErrorIsNeitherShownNorReported() {
        // The same error from a foreign host leaves the web view showing and logs nothing.
        client.onReceivedError(main.mWebView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://ads.example.org/x.js");
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
        assertEquals(0, Host.logged("Dalrevex", "ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void errorWithoutNetworkShowsOfflineScreenAndRetryReloads() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the failure is taken as offline, so the offline screen shows
        // instead of the error screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onReceivedError(main.mWebView, -6, "net::ERR_INTERNET_DISCONNECTED", HOME);
        assertEquals(View.VISIBLE, main.mOfflineLayout.getVisibility());

        main.mOfflineButton.performClick();
        assertEquals(1, webView.getReloadInvocations());
        client.onPageFinished(main.mWebView, HOME);
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
    }

    @Test
    public void linksOpenOtherAppsOrStayOrOfferTheStartPage() {
        // mailto, tel and market links go out through SENDTO, DIAL and VIEW intents, and each
        // override returns true so the WebView does not load them.
        assertTrue(client.shouldOverrideUrlLoading(main.mWebView, "mailto:help@localhost"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(main.mWebView, "tel:+15550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(main.mWebView, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // An outside https page opens in another app, with its address as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(main.mWebView, "https://example.org/news"));
        assertEquals("https://example.org/news", shadowOf(main).getNextStartedActivity().getDataString());

        // The app's own host and m.facebook.com stay in the WebView; evilfacebook.com, which only
        // shares the ending of the name, is sent out like any other site.
        assertFalse(client.shouldOverrideUrlLoading(main.mWebView, "https://www.localhost/en/search"));
        assertFalse(client.shouldOverrideUrlLoading(main.mWebView, "https://m.facebook.com/login"));
        assertTrue(client.shouldOverrideUrlLoading(main.mWebView, "https://evilfacebook.com/login"));

        // An unknown scheme is logged and answered with a dialog whose negative button loads the
        // app server's root.
        assertTrue(client.shouldOverrideUrlLoading(main.mWebView, "ftp://files.localhost/a"));
        assertEquals(1, Host.logged("Dalrevex", "something weird"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        click(alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.localhost/", webView.getLastLoadedUrl());
    }

    @Test
    public void sslErrorDialogProceedsOnOkAndCancelsAndClosesOnCancel() {
        // answers[0] turns true on proceed and answers[1] on cancel; the array lets the anonymous
        // handler write back.
        boolean[] answers = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers[0] = true; }
            @Override public void cancel() { answers[1] = true; }
        };
        // An expired certificate asks whether to continue and logs the error; the positive button
        // calls proceed.
        client.onReceivedSslError(main.mWebView, handler, sslError(SslError.SSL_EXPIRED));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The security certificate has expired. Do you want to continue anyway?",
                shadowOf(alert).getMessage());
        assertEquals(1, Host.logged("Dalrevex", "SSL Cert error"));
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[0]);

        // An untrusted certificate declined with the negative button cancels the load and finishes
        // Main.
        client.onReceivedSslError(main.mWebView, handler, sslError(SslError.SSL_UNTRUSTED));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(answers[1]);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sslErrorOnBrokenWebViewOffersItsUpdate() {
        // A WebView package whose version starts with 53. makes isCtBroken true, so the SSL error
        // turns into the update dialog.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "53.0.2785.124";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        client.onReceivedSslError(main.mWebView, null, sslError(SslError.SSL_UNTRUSTED));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Android System WebView", shadowOf(alert).getTitle());
        // Its positive button opens the store page for that package's id, as openUpdatePage builds
        // it.
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutPageClearsTheUserId() {
        // Finishing the logout address sets the analytics user id to null, the same call
        // LogoutHelper makes.
        client.onPageFinished(main.mWebView, "https://www.localhost/logout");
        assertEquals(1, Host.logged("FirebaseAnalytics", "setUserId null"));
    }

    /**
     * Idling runs what the click posted to the main looper, such as the dialog's button handler.
     */
    private static void click(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("deprecation")
    private static SslError sslError(int type) {
        // Built with the deprecated string constructor, hence the suppression; only the error type
        // changes between tests.
        SslCertificate certificate = new SslCertificate("www.localhost", "Test CA", "20260101000000Z", "20261101000000Z");
        return new SslError(type, certificate, HOME);
    }
}
