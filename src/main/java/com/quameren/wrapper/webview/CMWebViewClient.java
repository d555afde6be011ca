/*
 * Routes every navigation and load callback of a CMWebView either to the WebView itself or to an
 * outside app, and turns load and certificate failures into error pages, dialogs and reports. Both
 * shouldOverrideUrlLoading variants funnel into overrideUrl, which keeps only http(s) links to
 * appServer and two fixed domains inside the WebView; mail, dial, market and other web links leave
 * through intents, and anything else is reported and replaced with a default message.
 * onPageFinished checks for logout and, while spaViewState is "ok", tells the view whether this
 * was its first load. Both onReceivedError variants share handleReceivedError, and every report
 * goes through reportError with a string map of context.
 */
package com.quameren.wrapper.webview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameren.wrapper.Main;
import com.quameren.wrapper.MainApplication;
import com.quameren.wrapper.account.LogoutHelper;
import com.quameren.wrapper.network.ConnectivityChangeReceiver;
import com.quameren.wrapper.singleparentlove.R;
import com.dalrevex.dalrevex4android.DalrevexClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/*
 * This is a helper class to enable the app to properly handle shouldOverrideUrlLoading events and allow
 *   Main to focus on general functionality.
 */
public class CMWebViewClient extends WebViewClient {
    /**
     * A reference to {@link Main} variable. It's required for working with the WebView currently
     * used in the app.
     */
    private final Main activity;

    /**
     * A reference to the CMWebView which is in used currently.
     */
    private final CMWebView webView;

    /**
     * Creates a new instance of the {@link CMWebViewClient}.
     *
     * @param context Activity context, expected to be a {@link Main}
     * @param webView {@linkplain CMWebView} with which this client is being attached
     */
    public CMWebViewClient(Context context, CMWebView webView) {
        // The cast throws ClassCastException if the context is not a Main, so a wrong context
        // fails here rather than at the first callback; the activity is later used for intents,
        // strings, dialogs and loadDefault.
        this.activity = (Main) context;
        this.webView = webView;
    }

    /**
     * Intercepts and allows overriding URL load in a WebView or allows loading it as it is.
     * This method is used only for API < 24
     *
     * @param view the WebView to override URL load
     * @param url the url to override loading
     * @return 'true' if the host application wants to leave the current WebView and  handle the url itself,
     *          otherwise return 'false'
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both overloads return whatever overrideUrl decides, so routing changes belong there
        // only; a string with no scheme parses to a Uri whose scheme is null, which overrideUrl
        // treats as an unknown kind.
        return overrideUrl(Uri.parse(url));
    }

    /**
     * Intercepts and allows overriding URL load in a WebView or allows loading it as it is.
     * This method is used only for API >= 24
     *
     * @param view the WebView to override URL load
     * @param request the request which details the url to override/load
     * @return 'true' if the host application wants to leave the current WebView and  handle the url itself,
     *          otherwise return 'false'
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)  {
        return overrideUrl(request.getUrl());
    }

    /**
     * Try to open the URL outside of the WebView or allow loading it in the current WebView window.
     *
     * @param aUrl url to open
     * @return 'true' if URL handling is overridden, otherwise - 'false'
     */
    private boolean overrideUrl(Uri aUrl) {
        String scheme;

        // getScheme is null for scheme-less URIs, so every branch checks for null and such a URI
        // falls through to the final report; comparisons lower-case the scheme first, so "MAILTO:"
        // matches like "mailto:".
        scheme = aUrl.getScheme();
        if(scheme!=null && scheme.toLowerCase().equals("mailto")) {
            try {
                // ACTION_SENDTO with the mailto URI as data hands it to an e-mail app; the branch
                // returns true either way, so the WebView never tries to load the mailto link
                // itself.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(aUrl);
                try {
                    activity.startActivity(mailIntent);
                } catch (ActivityNotFoundException e2) {
                    // When no app can take the intent, the string resource is passed to
                    // activity.loadDefault instead of leaving the page unchanged.
                    activity.loadDefault(activity.getString(R.string.urloverride_noemailclient_error_message));
                }
            } catch (Exception e) {
                // Any other failure while building or starting the intent is reported, and
                // reportInvalidUrl then shows the missing-URL message.
                reportInvalidUrl("Invalid mailto URL in shouldOverrideUrlLoading", aUrl);
            }

            return true;
        }
        if(scheme!=null && scheme.toLowerCase().equals("tel")) {
            try {
                // ACTION_DIAL opens the dialer pre-filled with the number rather than placing the
                // call, so no call permission is needed.
                Intent telIntent = new Intent(Intent.ACTION_DIAL);
                telIntent.setData(aUrl);
                try {
                    activity.startActivity(telIntent);
                } catch (ActivityNotFoundException e2) {
                    activity.loadDefault(activity.getString(R.string.urloverride_noemailclient_error_message));
                }
            } catch (Exception e) {
                reportInvalidUrl("Invalid tel URL in shouldOverrideUrlLoading", aUrl);
            }

            return true;
        }
        if(scheme!=null && scheme.toLowerCase().equals("market")) {
            try {
                // market: links go out with ACTION_VIEW to whichever installed app handles that
                // scheme.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(aUrl);
                try {
                    activity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e2) {
                    activity.loadDefault(activity.getString(R.string.urloverride_noemailclient_error_message));
                }
            } catch (Exception e) {
                reportInvalidUrl("Invalid market URL in shouldOverrideUrlLoading", aUrl);
            }

            return true;
        }
        if(scheme!=null && (scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https"))) {
            try {
                // The global properties supply appServer, the only configured host that keeps
                // loading in place.
                Properties currentProp = MainApplication.getGlobalProps();

                Log.d("CMWrapper-CMWVClient", "Requested URL:" + aUrl.toString());

                String tHost = aUrl.getHost();
                if(tHost==null) {
                    throw new Exception();
                }

                //Only keep loading in the current WebView if the site is the application server or Facebook (for auth)
                //   or Paypal (for payments)
                if(tHost.equals(currentProp.getProperty("appServer")) ||
                        isHostOrSubdomain(tHost, "facebook.com") ||
                        isHostOrSubdomain(tHost, "paypal.com")) {
                    // Returning false lets the WebView load the URL itself; tHost is compared to
                    // appServer with plain equals, without lower-casing, while the two fixed
                    // domains are matched case-insensitively together with their subdomains.
                    return false;
                }
                else { //Open the URL in a separate object
                    // Any other web host opens in the app the system picks for ACTION_VIEW, and
                    // the method still returns true so the WebView stays on its current page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(aUrl);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        activity.loadDefault(activity.getString(R.string.urloverride_noemailclient_error_message));
                    }
                }
            } catch (Exception e) {
                reportInvalidUrl("Invalid http URL in shouldOverrideUrlLoading", aUrl);
            }

            return true;
        }

        // Every other scheme, and a null scheme, ends here: the link is reported, the default
        // message is loaded, and returning true keeps the WebView from opening it.
        reportInvalidUrl( "The user clicked on something weird in shouldOverrideUrlLoading", aUrl);

        //For all other URI types--do nothing (do not open)
        return true;
    }

    /**
     * Checks whether the host is the given domain or one of its subdomains.
     *
     * @param host host to check
     * @param domain domain to match
     * @return 'true' if the host is the domain or a subdomain of it, otherwise - 'false'
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        String tHost = host.toLowerCase();
        // The dot prefix stops look-alike hosts from matching: with domain "example.com",
        // "a.example.com" and "Example.com" pass, but "badexample.com" fails because it neither
        // equals the domain nor ends with ".example.com".
        return tHost.equals(domain) || tHost.endsWith("." + domain);
    }

    /**
     * Reports about invalid URL in {@link WebViewClient#shouldOverrideUrlLoading(WebView, String)}.
     *
     * @param error error message to send
     * @param aUrl invalid URL
     */
    private void reportInvalidUrl(String error, Uri aUrl) {
        // The requested URL plus the view's current and original URLs go into the report so the
        // page that led to the link can be seen; errorShown is always "true" because the
        // missing-URL message is loaded right after.
        Map<String, String> customData = new HashMap<>();

        customData.put("incomingUrl", aUrl.toString());
        customData.put("currentUrl", webView.getUrl());
        customData.put("originalUrl", webView.getOriginalUrl());
        customData.put("errorShown", "true");

        reportError(error, customData);
        // loadDefault receives the missing-URL message, which is what the user sees for every
        // blocked or malformed link routed through here.
        activity.loadDefault(activity.getString(R.string.urloverride_missing_error_message));
    }

    /**
     * Notify the host application that a page has started loading. This method is called once for each main frame load so a page with iframes or framesets
     * will call onPageStarted one time for the main frame. This also means that onPageStarted will not be called when the contents of an embedded frame
     * changes, i.e. clicking a link whose target is an iframe.
     *
     * @param view The WebView that is initializing the page.
     * @param url  The url to be loaded.
     * @param favicon If not null, the per-page favicon.
     */
    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        // Only logs each main-frame start; no state changes here, so all page-state handling lives
        // in onPageFinished.
        Log.d("CMWrapper-CMWVClient", "onPageStarted");
        Log.d("CMWrapper-CMWVClient", url);
        Log.d("CMWrapper-CMWVClient", "onPageStarted Done");
    }

    /**
     * The page has finished loading or encountered an error. Analyze loaded URL and decide if the
     * page was logout or not, then pass the URL to the web view depending on whether it was the first load.
     *
     * @param view The WebView that is finished loading.
     * @param url  The URL of the page finished loading.
     */
    @Override
    public void onPageFinished(final WebView view, String url) {
        Log.d("CMWrapper-CMWVClient", "onPageFinished started");
        // Logout is detected by substring: any finished URL whose lower-cased form contains
        // logoutUrl triggers LogoutHelper.handleLogout, so logoutUrl only matches when it is
        // itself written in lower case.
        Properties currentProp = MainApplication.getGlobalProps();
        // Detect if there was a logout
        if(url.toLowerCase().contains(currentProp.getProperty("logoutUrl"))) {
            LogoutHelper.handleLogout(activity);
        }

        // While spaViewState is anything other than "ok", finished loads are neither counted as
        // the first load nor passed to onSubsequentLoad.
        if(webView.spaViewState.equals("ok")) {
            // hasLoaded decides which callback receives the URL: the first finished load goes to
            // onFirstLoad and every later one to onSubsequentLoad.
            if(!webView.hasLoaded()) {
                Log.d("CMWrapper-CMWVClient", "This WAS the First Load");
                webView.onFirstLoad(Uri.parse(url));
            }
            else  {
                Log.d("CMWrapper-CMWVClient", "This WAS NOT Not First Load");
                // Later loads of data: URIs are skipped, so content loaded from a data URI never
                // reaches onSubsequentLoad.
                if (!Uri.parse(url).getScheme().equals("data")) {
                    webView.onSubsequentLoad(Uri.parse(url));
                }
            }
        }

        Log.d("CMWrapper-CMWVClient", url);
        Log.d("CMWrapper-CMWVClient", "onPageFinish Done");
    }

    /**
     * If there is any error happened while loading, we should designate between the errors. Issues with DNS, 404, etc. The error
     * itself is bubbled from the onReceivedError callback. Connection or internet errors can come across here, so we need to
     * do additional research to see if there is truly a network error.
     *
     * API < 23 version of onReceivedError
     *
     * @param errorCode The error code corresponding to one of the ERROR_* constants.
     * @param description The String describing the error.
     * @param failingUrl The url that failed to load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        // The base implementation runs first, then the same shared handler as the newer overload,
        // so both API levels take one decision path.
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d("CMWrapper-CMWVClient", "In onReceivedError");
        handleReceivedError( view, errorCode, description, failingUrl);
    }

    /**
     * If there is any error happened while loading, we should designate between the errors. Issues with DNS, 404, etc. The error
     * itself is bubbled from the onReceivedError callback. Connection or internet errors can come across here, so we need to
     * do additional research to see if there is truly a network error.
     *
     * API >= 23 version of onReceivedError
     *
     * @param view The WebView that is initializing the page.
     * @param request The details of the request used to get the error.
     * @param error The error that was reported.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d("CMWrapper-CMWVClient", "In onReceivedError");
        // On API 23 and up this callback also fires for subresources, so failingUrl may be a
        // script or image URL; the host check in handleReceivedError decides whether such a
        // failure replaces the page.
        handleReceivedError( view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    /**
     * Chooses from connectivity and the failing URL which page, if any, replaces the current one:
     * with a network, app-server failures show the error page and are always reported, other
     * failures are reported only when wvcFullLogging is 1; without a network the offline page is
     * shown and nothing is reported.
     */
    private void handleReceivedError(WebView view, int errorCode,
                                     String description, String failingUrl) {
        Log.d("CMWrapper-CMWVClient", "Problem in handleOnReceivedError");
        Log.d("CMWrapper-CMWVClient", "Error code: " + Integer.toString(errorCode) + " | Description: " + description +
                " | URL: " + failingUrl);

        Properties currentProp;
        currentProp = MainApplication.getGlobalProps();

        //Send the error to Dalrevex for further review even if we're not going to show this error to the user
        Map<String, String> customData = new HashMap<>();

        customData.put("errorCode", Integer.toString((errorCode)));
        customData.put("description", description);
        customData.put("failingURL", failingUrl);

        Uri tParsedUrl = Uri.parse(failingUrl);
        if(tParsedUrl!=null) {
            String failingScheme = tParsedUrl.getScheme();
            String failingHost = tParsedUrl.getHost();
            // A null ConnectivityManager is handled like having no network, which leads to the
            // offline page.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm!=null && ConnectivityChangeReceiver.isNetworkAvailable(cm)) { //If there is connectivity
                //If there is connectivity, use the default error handler; don't show the spa error page
                if (failingScheme != null && (failingScheme.toLowerCase().equals("http") || failingScheme.toLowerCase().equals("https")) &&
                        failingHost != null && (failingHost.toLowerCase().equals(currentProp.getProperty("appServer")) ||
                            failingHost.toLowerCase().equals(currentProp.getProperty("appServer").replace("www","cdn")))) {
                    //If we have connectivity, the failing scheme is http or https
                    //  and the failingHost is the app server
                    //  then show the basic error page
                    webView.showErrorPage(tParsedUrl);
                    customData.put("errorShown", "true");
                    reportError(description, customData);
                }
                else { //If the failing scheme isn't http(s) or the host wasn't the appServer or the helper domain
                    //Just log the error if the tracking variable for this is turned on
                    if(Integer.parseInt(currentProp.getProperty("wvcFullLogging", "0")) == 1) {
                        // wvcFullLogging defaults to "0" when absent, so unless it is set to 1
                        // these failures are neither shown nor reported.
                        customData.put("errorShown", "false");
                        reportError(description, customData);
                    }
                }
            }
            else {
                // Because of the check below, further failures while spaViewState is already
                // "offline" do not call showOfflinePage again.
                Log.d("CMWrapper-CMWVClient", "Current spaViewState in onReceivedError: " + webView.spaViewState);
                //If we don't have a connection and we're not already offline, show the offline spa page
                if (!webView.spaViewState.equals("offline")) {
                    webView.showOfflinePage(tParsedUrl);
                }
            }
        }
    }

    /**
     * Notify the host application that an SSL error occurred while loading a resource.
     *
     * If you would like to continue loading the WebView
     * , be sure to prompt the user first.
     * <p>The host application must call either handler.cancel() or handler.proceed().
     * Note that the decision may be retained for use in response to future SSL errors.
     *
     * @param view The WebView that is initializing the page
     * @param handler An SslErrorHandler object that will handle the user's response.
     * @param error The SSL error object.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
        // Every certificate error is reported before any dialog is built, with the CT state and
        // WebView version attached; handler.proceed and handler.cancel are only called from the
        // dialog buttons.
        boolean isCtBroken;
        Map<String, String> customData = new HashMap<>();

        // isCtBroken decides both the report field and which dialog is built: the CT dialog offers
        // update and continue, the generic one a reason-specific message with OK.
        isCtBroken = com.quameren.wrapper.bundle.security.CertTransparencyChecker.isCtBroken();

        customData.put("sslError", error.toString());

        if(isCtBroken) {
            customData.put("webViewCTProblem", "yes");
        }
        else {
            customData.put("webViewCTProblem", "no");
        }
        customData.put("webViewVersion", com.quameren.wrapper.bundle.security.CertTransparencyChecker.getWebViewVersion());
        customData.put("currentUrl", view.getUrl());
        customData.put("originalUrl", view.getOriginalUrl());
        customData.put("errorShown", "true");

        reportError("The user encountered an SSL Cert error", customData);

        // Showing a dialog on a finishing activity can throw, so the dialog is only built while
        // the activity is still alive.
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if(isCtBroken) {
                builder.setMessage(activity
                        .getString(R.string.webview_ct_broken_message));

                builder.setTitle(activity.getString(R.string.webview_ct_broken_title));

                // onCtBrokenDialogShown runs while the dialog is being built, before it is shown
                // at the end of this method.
                com.quameren.wrapper.bundle.security.CertTransparencyChecker.onCtBrokenDialogShown(activity);

                builder.setPositiveButton(
                        activity.getString(R.string.genericUpdateAction),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // The update button only opens the update page; it calls neither
                                // proceed nor cancel on handler.
                                com.quameren.wrapper.bundle.security.CertTransparencyChecker.openUpdatePage(activity);
                            }
                        }
                );
                builder.setNeutralButton(
                        activity.getString(R.string.genericContinueAction),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                handler.proceed();
                            }
                        }
                );
            }
            else {
                String message;
                // The generic text stays when getPrimaryError matches none of the cases; for
                // example SSL_EXPIRED picks the expired text, and in every case the continue
                // sentence is appended after a space.
                message = activity.getString(R.string.ssl_cert_error_message_generic);
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = activity.getString(R.string.ssl_cert_error_message_dateinvalid);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = activity.getString(R.string.ssl_cert_error_message_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = activity.getString(R.string.ssl_cert_error_message_mismatched);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = activity.getString(R.string.ssl_cert_error_message_notyetvalid);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = activity.getString(R.string.ssl_cert_error_message_untrusted);
                        break;
                    case SslError.SSL_INVALID:
                        message = activity.getString(R.string.ssl_cert_error_message_invalid);
                        break;
                }
                builder.setMessage(message + " " + activity.getString(R.string.ssl_cert_error_message_continue))
                        .setTitle(activity.getString(R.string.ssl_cert_error_title));
                builder.setPositiveButton(
                        activity.getString(R.string.genericOKAction),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                handler.proceed();
                            }
                        });
            }

            // Cancel is shared by both dialogs: it cancels the load and finishes the activity, so
            // declining a certificate closes this screen.
            builder.setNegativeButton(
                    activity.getString(R.string.genericCancelAction),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int whichButton) {
                            handler.cancel();
                            activity.finish();
                        }
                    }
            );

            AlertDialog alert;
            // Not cancelable, so back presses or outside taps cannot dismiss the dialog without
            // one of the buttons calling the handler.
            builder.setCancelable(false);
            alert = builder.create();
            alert.show();
        }
    }

    /**
     * @param message Custom error message
     * @param customData Additional data we need to send to Dalrevex for this error message
     *
     * Generate an error so it is picked up by Dalrevex
     */
    private void reportError(String message, Map<String, String> customData) {
        // Wraps the message in a new Exception so it is sent through DalrevexClient.send as an
        // error, with an empty list as the second argument and customData carrying the context
        // fields.
        DalrevexClient.send(new Exception(message), new ArrayList(), customData);
    }
}
