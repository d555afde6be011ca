/*
 * Hosts a single web view that shows the app server's site and switches between four full-screen
 * layouts: splash, site, error and offline. onCreate binds the views, registers a connectivity
 * receiver, and, only when Google Play Services check out, installs the web view clients and the
 * "Android" and "Firebase" script bridges before loading a start URL. The web view reports load
 * results back through the CMWebViewEventHandler callbacks, which pick the visible layout. The
 * retry buttons show the splash and reload, and back presses walk the web history before falling
 * back to the localized home page or the default behaviour.
 */
package com.quameren.wrapper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.util.Log
import android.view.View
import android.widget.Button
import com.quameren.wrapper.javascript.AndroidJsBridge
import com.quameren.wrapper.bundle.AppVisibility
import com.quameren.wrapper.bundle.BundleTools
import com.quameren.wrapper.bundle.WebLanguage
import com.quameren.wrapper.util.history.WebViewUtils
import com.quameren.wrapper.firebase.analytics.jsinterface.FirebaseAnalyticsInterface
import com.quameren.wrapper.network.ConnectivityChangeReceiver
import com.quameren.wrapper.network.ConnectivityChangeReceiver.ConnectivityListener
import com.quameren.wrapper.singleparentlove.BuildConfig
import com.quameren.wrapper.singleparentlove.R
import com.quameren.wrapper.webview.CMWebChromeClient
import com.quameren.wrapper.webview.CMWebView
import com.quameren.wrapper.webview.CMWebViewClient
import com.quameren.wrapper.webview.CMWebViewEventHandler
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

/**
 * The activity is passed as the connectivity listener, the web view event handler and the script
 * bridge owner, so those objects call back into this instance.
 */
class Main : Activity(), ConnectivityListener, CMWebViewEventHandler {
    private val webLanguage = WebLanguage()
    /**
     * Read on every URL build for the keys "appServer" and "homeUrl".
     */
    private val globalProps = MainApplication.getGlobalProps()

    lateinit var mWebView: CMWebView
    lateinit var mSplashLayout:ConstraintLayout
    lateinit var mErrorLayout:ConstraintLayout
    lateinit var mOfflineLayout:ConstraintLayout
    lateinit var mOfflineButton:Button
    lateinit var mErrorButton:Button

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private lateinit var ccr: ConnectivityChangeReceiver

    /**
     * Both connectivity callbacks only log state; they change no layout.
     */
    override fun onConnectionAvailable() {
        Log.d(TAG, "Callback from connection becoming available")
        Log.d(TAG, "Foreground: " + AppVisibility.isForeground())
        Log.d(TAG, "Visible: " + AppVisibility.isVisible())
        Log.d(TAG, "Callback from connection becoming available DONE")
    }

    override fun onConnectionUnavailable() {
        Log.d(TAG, "Callback from Connection going away")
        Log.d(TAG, "Foreground: " + AppVisibility.isForeground())
        Log.d(TAG, "Visible: " + AppVisibility.isVisible())
        Log.d(TAG, "Callback from Connection going away DONE")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.d(TAG, "onCreate started")

        // The returned instance is discarded; the call is made only for its side effect of
        // obtaining the analytics instance early.
        FirebaseAnalytics.getInstance(this)

        // get our android activity widgets for later use
        mWebView = findViewById(R.id.activity_main_webview)
        mSplashLayout = findViewById(R.id.activity_main_splashlayout)
        mOfflineLayout = findViewById(R.id.activity_main_offlinelayout)
        mErrorLayout = findViewById(R.id.activity_main_errorlayout)
        mErrorButton = findViewById(R.id.activity_main_btn_error)
        mOfflineButton = findViewById(R.id.activity_main_btn_offline)

        // The receiver starts from the current network state so it has a known baseline before the
        // first broadcast arrives.
        val  connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isNetworkAvailable = ConnectivityChangeReceiver.isNetworkAvailable(connectivityManager)
        ccr = ConnectivityChangeReceiver(isNetworkAvailable, this)
        registerReceiver(ccr, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        Log.d(TAG, "in onCreate, receiver registered")

        // Sets nextAction to "ok" only when the network is up, and shows the splash either way.
        mErrorButton.setOnClickListener{ 
            Log.d(TAG, "User is in error screen, clicked retry")
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (ConnectivityChangeReceiver.isNetworkAvailable(connectivityManager)) {
                Log.d(TAG, "We're going back in the web view")
                mWebView.nextAction = "ok"
            }
            showSplash()
        }

        // Unlike the error retry, this sets nextAction without checking connectivity first.
        mOfflineButton.setOnClickListener{ 
            Log.d(TAG, "User is in offline screen, clicked retry")
            Log.d(TAG, "We're reloading the web view")
            mWebView.nextAction = "ok"
            showSplash()
        }

        //initialize web view
        mWebView.setEventHandler(this)

        // set up Google Play Services' (GPS) and see if everything is ok.
        if (checkPlayServices()) {
            // Clients and bridges are installed only when Play Services pass; otherwise nothing is
            // loaded and the user sees the dialog or the activity finishes.
            mWebView.setWebViewClient(CMWebViewClient(this, mWebView))
            mWebView.setWebChromeClient(CMWebChromeClient(this, mWebView))
            mWebView.addJavascriptInterface(AndroidJsBridge(this), "Android")
            mWebView.addJavascriptInterface(FirebaseAnalyticsInterface(this), "Firebase")
            // A launch extra named "com.quameren.url" is treated as a path on the app server, not
            // as a full URL.
            val extras = intent.extras
            if (extras != null && extras.containsKey("com.quameren.url")) {
                loadAppServerUrl(extras.getString("com.quameren.url"))
            } else {
                // Passing an empty Intent makes onNewIntent find no extras and call loadHome, so
                // the two start paths share one fallback.
                onNewIntent(Intent())
            }
        }

        Log.d(TAG, "onCreate finished")
    }

    /**
     * Only request code 8500 is forwarded; every other code is ignored, and super is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            8500 -> mWebView.handleActivityResult(resultCode, intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "in onDestroy")
        unregisterReceiver(ccr)
    }

    override fun onPause() {
        Log.d(TAG, "onPause start")
        super.onPause()
        Log.d(TAG, "onPause finished")
    }

    override fun onStop() {
        Log.d(TAG, "onStop start")
        super.onStop()
        Log.d(TAG, "onStop finished")
    }

    override fun onRestart() {
        Log.d(TAG, "onRestart start")
        super.onRestart()
        Log.d(TAG, "onRestart finished")
    }

    /**
     * Also called directly from onCreate, so it must work before the activity has received any
     * real new intent.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "in onNewIntent")
        val extras = intent.extras
        // Bundle dumps run only in debug builds.
        if (extras != null && BuildConfig.BUILD_TYPE == "debug") {
            BundleTools.dumpBundle(extras)
        }
        if (extras != null && extras.containsKey("com.quameren.url")) {
            loadAppServerUrl(extras.getString("com.quameren.url"))
        } else {
            mWebView.loadHome()
        }
        Log.d(TAG, "onNewIntent finished")
    }

    /**
     * Loads the given path on the app server, falling back to the home page
     * when the resulting url would point to a different host.
     */
    private fun loadAppServerUrl(path: String?) {
        // The path is appended straight after the host, so it is expected to begin with "/".
        val appServer = globalProps.getProperty("appServer")
        val url = "https://" + appServer + path
        // A path that changes the authority loads home instead. For example, "@h/p" parses with
        // the authority "<appServer>@h", and a null path becomes the text "null", giving
        // "<appServer>null"; neither equals appServer.
        if (Uri.parse(url).encodedAuthority == appServer) {
            mWebView.loadUrl(url)
        } else {
            Log.w(TAG, "Ignoring url outside the app server: $url")
            mWebView.loadHome()
        }
    }

    public override fun onResume() {
        Log.d(TAG, "onResume started")
        super.onResume()
        Log.d(TAG, "onResume finished")
    }

    public override fun onStart() {
        Log.d(TAG, "onStart started")
        super.onStart()

        // check Google Play Services through the Urban Airship helper
        if (com.urbanairship.google.b.c(this)) {
            com.urbanairship.google.b.a(this)
        }
        Log.d(TAG, "On Start End .....")
    }

    /**
     * Back order: step back in history unless the current URL contains homeUrl; with no history
     * and navigation state 1, load the localized home; otherwise use the default handling.
     */
    public override fun onBackPressed() {
        // detect what the current language is, we may need to use it
        val currentLocaleLanguage = webLanguage.resolve(Locale.getDefault(), globalProps)

        // dump the history stack if we're debugging
        if (BuildConfig.BUILD_TYPE == "debug") WebViewUtils.dumpHistory(mWebView)

        // follow the history backwards until we can't go back any more
        // ...unless the url we are on contains 'homeUrl'
        if (mWebView.canGoBack()) {
            // On a page containing homeUrl with history left, this branch and the next one are
            // both skipped, so the default handling runs.
            val currentUrl = mWebView.url
            if (!currentUrl.contains(globalProps.getProperty("homeUrl"))) {
                mWebView.goBack()
                return
            }
        }
        // unless we can't go back any more, then go to home url as a failsafe
        if (!mWebView.canGoBack()) {
            // Only state 1 from getNavigationState triggers the home reload; any other value falls
            // through.
            val navState = WebViewUtils.getNavigationState(mWebView)
            if (navState == 1) {
                mWebView.loadUrl("https://" + globalProps.getProperty("appServer") + "/" + currentLocaleLanguage + globalProps.getProperty("homeUrl"))
                return
            }
        }

        // none of the preceding applied, so fall back to the default handling

        super.onBackPressed() // classic Android behaviour
    }

    /**
     * Checks that Google Play Services (GPS) are available.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPIUtil = GoogleApiAvailability.getInstance()
        val resultCode = googleAPIUtil.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPIUtil.isUserResolvableError(resultCode)) {
                Log.i(TAG, "This device is currently not supported, but user resolvable.")
                googleAPIUtil.getErrorDialog(this, resultCode, 9000).show()
            } else {
                Log.i(TAG, "This device is not supported.")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Only request code 9500 is forwarded to the web view with the grant results; others are
     * dropped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            9500 -> mWebView.handlePermissionResult(grantResults)
        }
    }

    /******************** This section is to handle javascript tasks via the
     * the JSInterface object
     * -- some other handlers each get their own POJO and are in their
     * own files (in the 'javascript' package).
     */
    @JvmOverloads
    fun showActivityAlert(errorMessage: String, loadDefault: Boolean = false) {
        // Skipped while the activity is finishing, because a dialog can't be shown on a window
        // that is going away.
        if (!this.isFinishing) {
            val alertDialog = AlertDialog.Builder(this@Main)
            alertDialog.setTitle(getString(R.string.genericErrorTitle))
            alertDialog.setMessage(errorMessage)
            // Only the button that sets loadDefault to true triggers navigation after the dialog
            // is cancelled.
            alertDialog.setNegativeButton(getString(R.string.genericOKAction)) { dialog, which ->
                dialog.cancel()

                if (loadDefault) {
                    val lang = webLanguage.resolve(Locale.getDefault(), globalProps)
                    mWebView.loadUrl(
                            ("https://" + globalProps.getProperty("appServer") + "/"
                                    + if (lang == "en") "" else lang))
                }
            }
            val alert = alertDialog.create()
            alert.show()
        }
    }


    // Shows the alert whose OK loads the site's start page.
    fun loadDefault(errorMessage: String) = showActivityAlert(errorMessage, true)

    /******************** Event Handlers from the WebView Manager 
     **  The WebView Manager invokes the following handlers when
     **  certain events occur.  The logic here then makes some
     **  decisions based on the event detected.
     */
    override fun onFirstLoadFinished(uri: Uri, initialLoadCompleted: Boolean) {
        // The first and later load-finished events both reveal the site, replacing the splash
        // shown during loading.
        Log.d(TAG, "in onFirstLoadFinished event handler in main.kt (activity)")
        showSPA()
    }

    override fun onSPAError(uri: Uri) {
        Log.d(TAG, "in onSPAError event handler in main.kt (activity)")
        showError()
    }

    override fun onOffline(uri: Uri) {
        Log.d(TAG, "in onOffline event handler in main.kt (activity)")
        showOffline()
    }

    override fun onSubsequentLoadFinished(uri: Uri) {
                Log.d(TAG, "in onSubsequentLoadFinished event handler in main.kt (activity)")
                showSPA()
    }

    /**
     * Only logs the URL; navigation decisions are made in the web view's own clients.
     */
    override fun onNewPage(url: String) {
        Log.d(TAG, "New page was loaded (in onNewPage), Url is: $url")
    }

    /*************************************
     * Activity level convenience methods & functions
     *************************************/



    fun setViewVisibility(splashVis: Int, spaVis: Int, errorVis: Int, offlineVis: Int) {
        // The show helpers pass exactly one VISIBLE and three GONE, so just one layout ever
        // occupies the screen.
        mSplashLayout.visibility = splashVis
        mWebView.visibility = spaVis
        mErrorLayout.visibility = errorVis
        mOfflineLayout.visibility = offlineVis
    }

    /**
     * The splash stays up until one of the load-finished handlers above switches to the site, or
     * the error or offline handler takes over.
     */
    private fun showSplash() {
        setViewVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE)
        Log.d(TAG, "In showSplash after setViewVisibility")
        // Reloads the current page when the web view says so; otherwise it starts over from home.
        if (mWebView.shouldReload()) {
            mWebView.reload()
            Log.d(TAG, "In showSplash after webview go back")
        } else {
            mWebView.loadHome()
            Log.d(TAG, "In showSplash after webview init")
        }
    }

    /**
     * The web view is hidden here but not stopped, so the offline retry can reload it.
     */
    private fun showOffline() {
        setViewVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE)
        Log.d(TAG, "In showOffline after setViewVisibility")
    }

    /**
     * The only place the web view becomes visible.
     */
    private fun showSPA() {
        setViewVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE)
        Log.d(TAG, "In showSPA after setViewVisibility")
    }

    /**
     * Entered from onSPAError; its retry button leads back to showSplash.
     */
    private fun showError() {
        setViewVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE)
        Log.d(TAG, "In showError after setViewVisibility")
    }

    /**
     * The log tag is shared by all of this activity's log calls.
     */
    companion object {
        private var TAG = "CMWrapper-Main"
    }
}
