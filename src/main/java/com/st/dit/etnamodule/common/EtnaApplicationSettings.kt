/*
 * Holds the app's theme, logging flag and trace size and keeps them in step with the default
 * shared preferences. initialize maps each preference key to a refresh lambda, runs every lambda
 * once to load the current values, and then registers this object as a listener. After that, a
 * change to a mapped key reruns only that key's lambda, and changes to unmapped keys are ignored.
 * Subclasses add keys through addCallback.
 */
package com.st.dit.etnamodule.common

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import androidx.preference.PreferenceManager
import com.st.dit.etnamodule.R

/**
 * Try to avoid use non Etna preferences keys.
 * If you need to do it, override this class and remember to call [addCallback] to refresh data
 * if shared preferences change
 */
open class EtnaApplicationSettings : EtnaSettings,
    OnSharedPreferenceChangeListener {
    override var theme = EtnaTheme.System

    override var applicationLogEnabled = true

    /**
     * Used only until initialize runs; after that, a missing preference falls back to 1000.
     */
    override var maxTraceEventSize = 100

    private lateinit var mapUpdatedFunctions: HashMap<String, () -> Unit>
    protected lateinit var sharedPreferences: SharedPreferences

    override fun initialize(context: Context) {
        mapUpdatedFunctions = hashMapOf(
            context.getString(R.string.Etna_application_log_enabled) to { updateApplicationLogEnabled(context) },
            context.getString(R.string.Etna_max_number_of_messages) to { updateMaxTraceEventSize(context) },
            context.getString(R.string.Etna_look_and_feel) to { updateTheme(context) }
        )

        // Must be assigned before the lambdas run, because each one reads from it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        mapUpdatedFunctions.values.forEach { it() }

        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun updateTheme(context: Context) {
        val defaultTheme = EtnaTheme.System
        val value = sharedPreferences.getString(
            context.getString(R.string.Etna_look_and_feel), null
        ) ?: defaultTheme.name

        // A stored name that matches no EtnaTheme makes valueOf throw, which falls back to System.
        theme = try {
            EtnaTheme.valueOf(value)
        } catch (e: Exception) {
            defaultTheme
        }
    }

    protected open fun updateMaxTraceEventSize(context: Context) {
        maxTraceEventSize = sharedPreferences.getInt(
            context.getString(R.string.Etna_max_number_of_messages), 1000
        )
    }

    protected open fun updateApplicationLogEnabled(context: Context) {
        applicationLogEnabled = sharedPreferences.getBoolean(
            context.getString(R.string.Etna_application_log_enabled),
            true
        )
    }

    /**
     * Final so that every change is routed through the key map.
     */
    final override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        mapUpdatedFunctions[key]?.invoke()
    }

    /**
     * Overwrites any callback already stored for the key and does not run it now. It must be
     * called after initialize, because the map does not exist before then.
     */
    protected fun addCallback(key: String, callback: () -> Unit) {
        mapUpdatedFunctions[key] = callback;
    }
}
