/*
 * Sends analytics events to App Center and turns on its crash reporting. Tracking requests and the
 * flush of held events all run as tasks on one background handler thread, so storedEvents is only
 * touched on that thread. Events tracked before setup configures App Center are held, then sent
 * once setup succeeds.
 */
package com.st.dit.etnaanalyticsmodule

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.core.app.ActivityCompat

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

class EtnaAzureAnalytics(
    private val secretKey: String,
    override var enabled: Boolean = true,
    private val application: Application
) : ActivityCompat(), EtnaAnalyticsProvider {
    private val logTag = EtnaAzureAnalytics::class.simpleName
    private var initialized = false
    private var storedEvents = arrayListOf<EtnaAnalyticsEvent>()

    private val handlerThread = HandlerThread("EtnaAnalyticsManager_queue")
    private val operationHandler: Handler

    init {
        handlerThread.start()
        operationHandler = Handler(handlerThread.looper)
    }

    override fun setup(activity: Activity) {
        Log.d(logTag, "setup AppCenter")
        configureAnalyticsAndCrashes(activity)
    }

    private fun configureAnalyticsAndCrashes(activity: Activity) {
        // Once App Center reports itself configured, later setup calls only log a warning; if
        // configuration failed, the next setup tries again.
        if (initialized) {
            Log.w(logTag, "Setup already executed")
        } else {
            AppCenter.start(
                application, secretKey, Analytics::class.java, Crashes::class.java
            )

            // Crash reports are sent without asking the user each time.
            Crashes.notifyUserConfirmation(Crashes.ALWAYS_SEND)
            initialized = AppCenter.isConfigured()
            // Events held before setup are sent, in their order, once AppCenter is configured.
            if (initialized) {
                operationHandler.post {
                    storedEvents.forEach { sendEvent(it) }
                    storedEvents.clear()
                }
            }
        }
    }

    override fun trackEvent(event: EtnaAnalyticsEvent) {
        if (!enabled) {
            return
        }

        operationHandler.post {
            if (!initialized) {
                // Until initialized, events are held here; setup sends them.
                this.storedEvents.add(event)
            } else {
                sendEvent(event)
            }
        }
    }

    private fun sendEvent(event: EtnaAnalyticsEvent) {
        val properties = HashMap<String, String>()
        // Copies the event's context into a fresh map before passing it to App Center.
        for ((key, value) in event.context) {
            properties[key] = value
        }
        Analytics.trackEvent(event.name, properties)
        Log.d(logTag, "Track Event: ${event.name}")
    }
}
