/*
 * Contract each analytics backend meets: an enabled switch, setup with an activity, and event
 * tracking.
 */
package com.st.dit.etnaanalyticsmodule

import android.app.Activity

interface EtnaAnalyticsProvider {
    var enabled: Boolean

    fun setup(activity: Activity)
    fun trackEvent(event: EtnaAnalyticsEvent)
}
