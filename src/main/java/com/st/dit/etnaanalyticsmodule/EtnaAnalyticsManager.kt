/*
 * Acts as a provider that fans setup and tracking out to a list of providers. Setting enabled on
 * the manager copies the value to every provider. Tracked events are posted, one task per
 * provider, to a single background handler thread, so providers run off the caller's thread in
 * post order.
 */
package com.st.dit.etnaanalyticsmodule

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread

class EtnaAnalyticsManager(
    private val analytics: ArrayList<EtnaAnalyticsProvider>,
    enabled: Boolean = true
) : EtnaAnalyticsProvider {

    private var initialized = false
    /**
     * The initializer writes the field without calling the setter.
     */
    override var enabled = enabled
        set(value) {
            field = value
            updateEnableToAnalytics(value)
        }

    init {
        // Go through the setter so the providers receive the initial state
        this.enabled = enabled
    }

    private val handlerThread = HandlerThread("EtnaAnalyticsManager_queue")
    private val operationHandler: Handler

    init {
        handlerThread.start()
        operationHandler = Handler(handlerThread.looper)
    }

    override fun setup(activity: Activity) {
        this.analytics.forEach {
            it.setup(activity)
        }
        this.initialized = true
    }

    /**
     * Send event to analytics providers.
     *
     * @param event Analytics event to track by the various analytics providers
     */
    override fun trackEvent(event: EtnaAnalyticsEvent) {
        if (!enabled) {
            return
        }

        for (analytic in analytics) {
            // The provider's own enabled flag is read when the task runs, not when it is posted,
            // so a provider disabled in between skips the event.
            operationHandler.post {
                if (analytic.enabled) {
                    analytic.trackEvent(event)
                }
            }
        }
    }

    /**
     * Convenience overload that wraps a name and context in an EtnaDefaultAnalyticsEvent; with no
     * context, the map is empty.
     */
    fun trackEvent(eventName: String, context: HashMap<String, String> = hashMapOf()) {
        val analyticsEvent = EtnaDefaultAnalyticsEvent(eventName, context)
        this.trackEvent(analyticsEvent)
    }

    private fun updateEnableToAnalytics(newValue: Boolean) {
        this.analytics.forEach {
            it.enabled = newValue
        }
    }
}
