/*
 * Provides static helpers for inspecting Android Bundles, both called through the companion
 * object, with only the log tag shared between them. dumpBundle writes every key and value to the
 * debug log between start and end markers. isValidBundle first requires all eight listed keys to
 * be present. It then requires both thumbnail link values to parse as a java.net.URL.
 */
package com.quameren.wrapper.bundle

import android.os.Bundle
import android.util.Log
import java.net.MalformedURLException
import java.net.URL

class BundleTools {

    companion object BundleHelper {
        private val tag = "CMWrapper-BundleTools"

        @JvmStatic
        fun dumpBundle(bundle: Bundle){
            val it = bundle.keySet().iterator()
            Log.d(tag, "Dumping Bundle start")
            while (it.hasNext()) {
                val key = it.next()
                // Bundle.get is used so that values of any type are printed through their string
                // form.
                Log.d(tag, "[$key=${bundle.get(key)}]")
            }
            Log.d(tag, "Dumping Bundle end")
        }

        @JvmStatic
        fun isValidBundle(bundle: Bundle): Boolean {
            val args = arrayOf(
                "gender",
                "notificationLinkText",
                "mId",
                "mType",
                "memberThumbLink",
                "heading",
                "notificationLink",
                "fallbackThumbLink"
            )

            val urlArgs = arrayOf(
                "memberThumbLink",
                "fallbackThumbLink"
            )

            // Presence is checked for every key before any link is parsed, so the URL loop only
            // reads keys known to exist.
            for (key in args) {
                if (!bundle.containsKey(key)) {
                    return false
                }
            }

            for (key in urlArgs) {
                // The cast expects each link value to be stored as a non-null String.
                val urlString = bundle.get(key) as String

                try {
                    // URL() throws for malformed links
                    URL(urlString)
                } catch (e: MalformedURLException) {
                    return false
                }
            }

            return true
        }
    }
}
