/*
 * Builds a fixed group of two settings: a checkbox that turns the application log on and a seek
 * bar for the maximum number of messages. Each constructor creates both children, and the seek
 * bar's range comes from the XML attributes. onAttached swaps any existing children for these two,
 * and outside calls to addPreference throw. Changing the checkbox enables or disables the seek
 * bar. Defaults are taken from the values already in the default shared preferences.
 */
package com.st.dit.etnamodule.settings

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import com.st.dit.etnamodule.R

class ApplicationLogPreferenceCategory: PreferenceCategory, Preference.OnPreferenceChangeListener, EtnaPreference {

        companion object{
            private val LOG_TAG = ApplicationLogPreferenceCategory::class.java.simpleName
            private const val SEEK_BAR_MIN = 100
            private const val SEEK_BAR_MAX = 10000
        }

        private lateinit var checkBoxPreference: CheckBoxPreference
        private lateinit var seekBarPreference: SeekBarPreference

        constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet){
            val attributes = context.theme.obtainStyledAttributes(attributeSet, R.styleable.ApplicationLogPreferenceCategory, 0, 0)
            // The checkbox must be created first: createSeekBarPreference reads
            // checkBoxPreference.key, and lateinit would throw otherwise.
            checkBoxPreference = createCheckBoxPreference()
            seekBarPreference = createSeekBarPreference(attributes)
            // Both reads from attributes are done by now, so the TypedArray is released here.
            attributes.recycle()
        }


        constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int): super(context, attributeSet, defStyleAttr){
            val attributes = context.theme.obtainStyledAttributes(attributeSet, R.styleable.ApplicationLogPreferenceCategory, 0, 0)
            checkBoxPreference = createCheckBoxPreference()
            seekBarPreference = createSeekBarPreference(attributes)
            attributes.recycle()
        }

        constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attributeSet, defStyleAttr, defStyleRes){
            val attributes = context.theme.obtainStyledAttributes(attributeSet, R.styleable.ApplicationLogPreferenceCategory, 0, 0)
            checkBoxPreference = createCheckBoxPreference()
            seekBarPreference = createSeekBarPreference(attributes)
            attributes.recycle()
        }





        override fun onAttached() {
            super.onAttached()
            // Clears children that were inflated or added earlier, so attaching again does not
            // duplicate the two settings.
            removeAll()
            // Calls super directly to bypass this class's addPreference, which always throws.
            super.addPreference(checkBoxPreference)
            super.addPreference(seekBarPreference)
        }

        override fun addPreference(preference: Preference?): Boolean {
           throw RuntimeException("Operation not allowed")
        }

        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            // Only the checkbox affects the seek bar. Returning true accepts every change, so it
            // gets persisted.
            if (preference.key.compareTo(checkBoxPreference.key) == 0){
                // The checkbox value is a Boolean, and toString().toBoolean() is true only for
                // "true".
                seekBarPreference.isEnabled = newValue.toString().toBoolean()
            }
            return true
        }



        private fun createCheckBoxPreference(): CheckBoxPreference{
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val enabledCheckBox = CheckBoxPreference(context)
            enabledCheckBox.key = context.getString(R.string.Etna_application_log_enabled)
            enabledCheckBox.title = context.getString(R.string.enabled)
            // The default is the stored value, or true when nothing is stored yet.
            enabledCheckBox.setDefaultValue(sharedPreferences.getBoolean(enabledCheckBox.key, true))


            enabledCheckBox.onPreferenceChangeListener = this
            return enabledCheckBox
        }

        private fun createSeekBarPreference(attributes: TypedArray): SeekBarPreference{
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val maxMessagesSeekBar = SeekBarPreference(context)

            maxMessagesSeekBar.key = context.getString(R.string.Etna_max_number_of_messages)
            maxMessagesSeekBar.title = context.getString(R.string.log_max_messages)

            // The XML attributes set the range, falling back to 100..10000. The default falls back
            // to SEEK_BAR_MIN (100) even when the XML minimum is higher.
            maxMessagesSeekBar.min = attributes.getInt(R.styleable.ApplicationLogPreferenceCategory_seekBarMin, SEEK_BAR_MIN)
            maxMessagesSeekBar.max = attributes.getInt(R.styleable.ApplicationLogPreferenceCategory_seekBarMax, SEEK_BAR_MAX)
            maxMessagesSeekBar.setDefaultValue(sharedPreferences.getInt(maxMessagesSeekBar.key, SEEK_BAR_MIN))
            // The initial enabled state follows the stored checkbox value and is true when unset.
            maxMessagesSeekBar.isEnabled = sharedPreferences.getBoolean(checkBoxPreference.key, true)

            return maxMessagesSeekBar
        }
}
