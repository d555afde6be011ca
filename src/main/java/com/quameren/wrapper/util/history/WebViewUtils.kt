/*
 * Two static helpers around a WebView: one logs its back-forward list, the other classes the
 * current address against the homeUrl setting from MainApplication.
 */
package com.quameren.wrapper.util.history

import android.util.Log
import android.webkit.WebView
import com.quameren.wrapper.MainApplication

class WebViewUtils {

    companion object {
        private val tag = "CMWrapper-WebViewUtils"

        @JvmStatic
        fun dumpHistory(webView: WebView) {
            // Each entry is logged as [index=url] between start and end marker lines, the current one
            // marked with *.
            val history = webView.copyBackForwardList()
            Log.d(tag, "Dumping History start")
            for (i in 0 until history.size) {
                // E.g. three entries with index 1 current log [0=a], *[1=b], [2=c].
                val current = if (i == history.currentIndex) "*" else ""
                Log.d(tag, "$current[$i=${history.getItemAtIndex(i).url}]")
            }
            Log.d(tag, "Dumping History end")
        }

        // 0 when nothing has been loaded, 1 away from the home page, 2 on it.
        @JvmStatic
        fun getNavigationState(webView: WebView): Int {
            val url = webView.url ?: return 0
            // A substring test, so the home page under any language prefix counts as home, and so
            // does any address that contains homeUrl.
            return if (url.contains(MainApplication.getGlobalProps().getProperty("homeUrl"))) 2 else 1
        }
    }
}
