/*
 * Shows a language choice where the displayed entries and the stored values are the same string
 * array. On a change it sets the JVM default Locale for the three recognised language strings and
 * keeps the current one for anything else, then refreshes the summary. Its key comes from the XML
 * attributes, since no key is set in the constructor.
 */
package com.st.dit.etnamodule.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.st.dit.etnamodule.R
import java.util.Locale

class LanguagePreference : ListPreference, Preference.OnPreferenceChangeListener, EtnaPreference {

    constructor(context: Context, attrs: AttributeSet):super(context, attrs){
        setDefaultValue(context.getString(R.string.language_en))
        entries = context.resources.getStringArray(R.array.language_values)
        entryValues = entries
       this.onPreferenceChangeListener = this


        // Falls back to the English string when nothing is stored under the XML key.
        val currentValue = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: context.getString(R.string.language_en)


        PreferenceUtils.updateSummary(this, currentValue)
    }

    private val logTag = LanguagePreference::class.java.simpleName
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

        val currentLanguage = Locale.getDefault()
        val language = newValue.toString()
        // Locale.setDefault changes only the JVM default locale for this process.
        Locale.setDefault(when(language){
            context.getString(R.string.language_en) -> {Locale.ENGLISH}
            context.getString(R.string.language_it) -> {Locale.ITALIAN}
            context.getString(R.string.language_ch) -> {Locale.CHINESE}
            else -> currentLanguage
        })


        PreferenceUtils.updateSummary(this, newValue.toString())
        // Always accepts the change, so the new value is persisted.
        return true
    }
}
