/*
 * Provider that writes each event to the debug log; setup does nothing.
 */
package com.st.dit.etnaanalyticsmodule

import android.app.Activity
import android.util.Log

class EtnaConsoleAnalytics(
    override var enabled: Boolean = true
) : EtnaAnalyticsProvider {
    private val logTag = EtnaConsoleAnalytics::class.simpleName

    override fun setup(activity: Activity) {}

    override fun trackEvent(event: EtnaAnalyticsEvent) {
        if (!enabled) {
            return
        }

        // Each pair becomes "key: value", joined with ", ", so pairs a=1 and b=2 log as "name: a:
        // 1, b: 2".
        val eventContext = event.context.map { "${it.key}: ${it.value}" }.joinToString()
        Log.d(logTag, "${event.name}: $eventContext")
    }
}
