package com.st.dit.etnamodule.settings

import androidx.preference.ListPreference
import androidx.preference.Preference

class PreferenceUtils {
    companion object{
        /**
         * Update value of the summary for a [Preference]; a [ListPreference] shows the entry matching the value
         */
        fun updateSummary(preference: Preference, stringValue: String){
        // Non-list preferences show the raw string as their summary.
        if (preference is ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.

            // Set the summary to reflect the new value.
            val prefIndex = preference.findIndexOfValue(stringValue)
            // findIndexOfValue returns -1 for a value not in entryValues; the summary is then left
            // unchanged.
            if (prefIndex >= 0) {
                preference.setSummary(
                    preference.entries[prefIndex]
                )
            }
        } else {
            // For other preferences, set the summary to the value's
            // simple string representation.
            preference.summary = stringValue
            }
        }
    }
}
