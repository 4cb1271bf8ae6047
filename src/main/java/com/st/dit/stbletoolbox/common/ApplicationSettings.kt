/*
 * Holds user-adjustable app settings read from the base class's shared preferences. Per-key
 * callbacks reread a value whenever its preference changes. Some updates also push the value into
 * application-wide services: the analytics manager's enabled flag, and the event tracer's enabled
 * state and maximum size.
 */
package com.st.dit.stbletoolbox.common

import android.content.Context
import com.st.dit.etnamodule.common.EtnaApplicationSettings
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R

class ApplicationSettings : EtnaApplicationSettings() {
    var showMacAddress: Boolean = false
    var peripheralsTimeout: Long = 300
    var analyticsEnabled = true

    override fun initialize(context: Context) {
        super.initialize(context)
        // Each value is read once here, and the callbacks registered below refresh it on later
        // changes.
        updatePeripheralsTimeout(context)
        updateAnalyticsEnabled(context)
        updateShowMacAddress(context)
        addCallback(context.getString(R.string.peripherals_timeout_key)) {
            updatePeripheralsTimeout(context)
        }
        addCallback(context.getString(R.string.analytics_enabled)) {
            updateAnalyticsEnabled(context)
        }
        addCallback(context.getString(R.string.show_peripheral_mac_address_in_list)) {
            updateShowMacAddress(context)
        }
    }

    private fun updatePeripheralsTimeout(context: Context) {
        // The timeout is stored as a string preference. A missing key resets it to 300, and a
        // string that toLong rejects (e.g. "abc") leaves the current value unchanged.
        sharedPreferences.getString(context.getString(R.string.peripherals_timeout_key), null)?.let {
            try {
                peripheralsTimeout = it.toLong()
            } catch (exception: Exception) { }
        } ?: run { peripheralsTimeout = 300 }
    }

    override fun updateApplicationLogEnabled(context: Context) {
        super.updateApplicationLogEnabled(context)
        BLEApplication.instance.applicationStore.applicationEventTracer.enabled = applicationLogEnabled
    }

    override fun updateMaxTraceEventSize(context: Context) {
        super.updateMaxTraceEventSize(context)
        BLEApplication.instance.applicationStore.applicationEventTracer.updateMaxSize(maxTraceEventSize)
    }

    private fun updateAnalyticsEnabled(context: Context) {
        analyticsEnabled = sharedPreferences.getBoolean(context.getString(R.string.analytics_enabled), true)
        BLEApplication.instance.applicationStore.analyticsManager.enabled = analyticsEnabled
    }

    private fun updateShowMacAddress(context: Context) {
        showMacAddress = sharedPreferences.getBoolean(context.getString(R.string.show_peripheral_mac_address_in_list), false)
    }
}
