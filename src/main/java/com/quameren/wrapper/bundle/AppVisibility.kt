/*
 * Counts started and resumed activities through the lifecycle callbacks that MainApplication
 * registers. Visibility is answered from the first count and foreground from the second.
 */
package com.quameren.wrapper.bundle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks whether an activity of the app is started (visible) or resumed (in the foreground).
 */
object AppVisibility : Application.ActivityLifecycleCallbacks {
    /**
     * Counters rather than flags: when one activity opens another, the new one starts before the
     * old one stops, so the count stays above zero through the switch.
     */
    private var started = 0
    private var resumed = 0

    fun isVisible(): Boolean = started > 0

    fun isForeground(): Boolean = resumed > 0

    override fun onActivityStarted(activity: Activity) { started++ }

    override fun onActivityStopped(activity: Activity) { started-- }

    override fun onActivityResumed(activity: Activity) { resumed++ }

    override fun onActivityPaused(activity: Activity) { resumed-- }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
