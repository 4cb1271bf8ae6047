/*
 * Hosts a preference screen whose XML resource id is passed in the PREFERENCE_RESOURCE intent
 * extra. The activity installs a fragment factory so SettingsFragment, which needs the activity
 * and resource id in its constructor, can be rebuilt when fragments are restored, then places a
 * fresh fragment in the settings container. The fragment inflates the resource and flattens its
 * groups into leaf preferences. For plain list preferences it makes the activity their change
 * listener and calls that listener once with the stored value, so the summary shows the current
 * entry. The action bar's home button behaves like back.
 */
package com.st.dit.etnamodule.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import com.st.dit.etnamodule.R
import com.st.dit.etnamodule.settings.EtnaApplicationCustomPreference
import com.st.dit.etnamodule.settings.EtnaPreference

class EtnaSettingsActivity : AppCompatActivity(),
    Preference.OnPreferenceChangeListener {
    companion object {
        const val PREFERENCE_RESOURCE = "PREFERENCE_RESOURCE"
    }

    /**
     * The default factory can only build fragments with a no-argument constructor, so
     * SettingsFragment is built here with its arguments; every other class name falls back to the
     * default behaviour.
     */
    class CustomFragmentFactory(private val activity: EtnaSettingsActivity, private val preferenceResource: Int) : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
            return if (className == SettingsFragment::class.java.name) {
                SettingsFragment(activity, preferenceResource)
            } else {
                super.instantiate(classLoader, className)
            }
        }
    }

    class SettingsFragment(private val activity: EtnaSettingsActivity, private val preferenceResource: Int) : PreferenceFragmentCompat() {
        private val logTag = SettingsFragment::class.simpleName!!

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(preferenceResource, rootKey)

            val preferences = collectPreferences(preferenceScreen)

            preferences.forEach { preference ->
                // Plain list preferences show their selected entry as summary
                if (preference !is EtnaPreference && preference is ListPreference && preference !is EtnaApplicationCustomPreference) {
                    preference.onPreferenceChangeListener = activity

                    // The key's stored value is read with an empty-string default, so an unset key
                    // normally matches no entry and leaves the summary unchanged.
                    activity.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, ""))
                }
            }
        }

        /**
         * Depth-first walk that returns only the non-group preferences, in screen order; the
         * groups themselves are left out.
         */
        private fun collectPreferences(preferenceGroup: PreferenceGroup): List<Preference> {
            val list: MutableList<Preference> = ArrayList()

            for (i in 0 until preferenceGroup.preferenceCount) {
                val preference = preferenceGroup.getPreference(i)

                if (preference is PreferenceGroup) {
                    list.addAll(collectPreferences(preference))
                } else {
                    list.add(preference)
                }
            }

            return list
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra must be an Int; if it is absent, the activity fails here before any fragment
        // work happens.
        val preferenceResource = intent.extras?.get(PREFERENCE_RESOURCE) as Int? ?: throw IllegalAccessException("Missing preference resource")

        // The factory must be set before super.onCreate, because that call restores saved
        // fragments through the fragment manager's factory.
        supportFragmentManager.fragmentFactory = CustomFragmentFactory(this, preferenceResource)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_layout)

        // replace swaps out any fragment already in the container, including one restored from
        // saved state.
        supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment(this, preferenceResource))
            .commit()

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Accepts any non-null value by returning true and rejects null. For a list with entries Light
     * and Dark and values L and D, the new value D gives index 1, so the summary becomes Dark; an
     * unknown value leaves the summary unchanged.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        newValue?.toString()?.let {
            if (preference is ListPreference) {
                val index = preference.findIndexOfValue(it)

                if (index >= 0) {
                    preference.summary = preference.entries[index]
                }
            }

            return true
        }

        return false
    }
}
