/*
 * Loads the settings asset into one shared Properties when the process starts, and registers
 * AppVisibility for every activity. The companion's static getters give the rest of the app those
 * settings.
 */
package com.quameren.wrapper

import android.app.Application
import com.quameren.wrapper.bundle.AppVisibility
import java.util.Properties

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The app's settings are read once from assets/config.properties.
        assets.open("config.properties").use { globalProps.load(it) }
        registerActivityLifecycleCallbacks(AppVisibility)
    }

    companion object {
        private val globalProps = Properties()

        @JvmStatic
        fun getGlobalProps(): Properties = globalProps

        /**
         * Only the exact value "1" disables reporting; a missing key reads as "0".
         */
        @JvmStatic
        fun isReportingDisabled(): Boolean = globalProps.getProperty("reportingDisabled", "0") == "1"
    }
}
