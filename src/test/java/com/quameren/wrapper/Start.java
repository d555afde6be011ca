/*
 * The Main activity from Host.launch is driven through its web view's Robolectric shadow, which
 * supplies the last loaded URL and the web view client whose page-finished callback is then
 * invoked by hand.
 */
package com.quameren.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/*
 * The start example, not a test: launches Main on a Robolectric device (with the deep link given
 * as -Durl=/path), plays the web engine's first finished page and prints the URL the web view
 * loaded and the screen it shows.
 *   mvn -B -q test -Dtest=Start [-Durl=/messages]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Without -Durl, getProperty gives null and launch receives that null.
        Main main = Host.launch(System.getProperty("url")).get();
        ShadowWebView webView = shadowOf(main.mWebView);
        String url = webView.getLastLoadedUrl();
        // Robolectric's web view loads nothing by itself, so without this call the client's
        // finished-page handling never runs.
        webView.getWebViewClient().onPageFinished(main.mWebView, url);

        // The first visible layout wins, in the order web view, splash, error, and the result is
        // offline when none of them is visible.
        String screen = main.mWebView.getVisibility() == View.VISIBLE ? "web view"
                : main.mSplashLayout.getVisibility() == View.VISIBLE ? "splash"
                : main.mErrorLayout.getVisibility() == View.VISIBLE ? "error" : "offline";
        System.out.println("Loaded: " + url);
        System.out.println("Visible: " + screen);
    }
}
