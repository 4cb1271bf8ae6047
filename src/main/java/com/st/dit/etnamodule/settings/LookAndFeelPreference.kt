/*
 * Shows a theme choice whose entries double as values. On a change it passes the chosen string to
 * EtnaThemeUtils.changeTheme, then refreshes the summary. The key is always the resource string
 * set in the constructor.
 */
package com.st.dit.etnamodule.settings

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.st.dit.etnamodule.R

class LookAndFeelPreference: ListPreference,  Preference.OnPreferenceChangeListener, EtnaPreference{
    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        setDefaultValue(context.getString(R.string.theme_system))
       // Set after super, so it replaces any key given in XML.
       key = context.getString(R.string.Etna_look_and_feel)
        entries = context.resources.getStringArray(R.array.theme_values)
        entryValues = entries
        this.onPreferenceChangeListener = this

        val currentValue = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: context.getString(R.string.theme_system)
        PreferenceUtils.updateSummary(this, currentValue)
    }


    private val logTag = LookAndFeelPreference::class.java.simpleName
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        try {
            // The entry strings must equal EtnaTheme names; changeTheme catches a failed valueOf
            // itself and falls back to following the system setting.
            EtnaThemeUtils.changeTheme(newValue.toString())
        }
        catch (ex: Exception){
            Log.e(logTag, "onThemePreferenceChanged: error ${ex.localizedMessage}")
            return false
        }
        finally {
            // Runs on both paths, so the summary shows the new value even when false is returned.
            PreferenceUtils.updateSummary(this, newValue.toString())
        }

    return true
    }


}
