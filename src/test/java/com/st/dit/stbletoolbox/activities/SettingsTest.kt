/*
 * Drives the settings screen under Robolectric from end to end. It opens settings from the main
 * menu and checks the listed preferences in order. It then changes the language, the log size,
 * logging, the timeout, analytics and the MAC display, and checks that each change reaches the
 * app's settings, its store or the platform. The main activity is paused and stopped while
 * settings is in front. It is then restarted to check that the peripheral list shows MAC addresses
 * and that the menu has no application log item.
 */
package com.st.dit.stbletoolbox.activities

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import com.st.dit.etnamodule.activities.EtnaSettingsActivity
import com.st.dit.etnamodule.common.EtnaTheme
import com.st.dit.stbletoolbox.AppHost
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun openSettings(main: Activity): PreferenceFragmentCompat {
        AppHost.chooseMenuItem(main, R.id.menu_main_settings)
        val settings = AppHost.follow(main, EtnaSettingsActivity::class.java)
        // The settings activity holds its PreferenceFragmentCompat in R.id.settings; a missing or
        // different fragment makes the cast throw and fails the test.
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    // As a list preference's dialog does: the value is stored when its listener accepts it.
    private fun PreferenceFragmentCompat.choose(key: String, value: String) =
        findPreference<ListPreference>(key)!!.let { if (it.callChangeListener(value)) it.value = value; it.summary }

    /**
     * performClick flips a checkbox or switch and stores the new state only if its change listener
     * accepts it, as a tap would; an unknown key throws at the !!.
     */
    private fun PreferenceFragmentCompat.toggle(key: String) = findPreference<TwoStatePreference>(key)!!.performClick()

    /**
     * The tall h1000dp screen lays out every preference at once, down to analytics, so that the
     * visible texts include them all.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun settingsReachTheLocaleTracerListAnalyticsAndTheme() {
        val mainController = AppHost.launch()
        val main = mainController.get()
        AppHost.answerPrompts(main)
        var screen = openSettings(main)
        // This imitates main being covered by settings; the restart further down brings it back.
        mainController.pause().stop()
        // The activity's own title is dropped, so only the fragment's categories, titles and
        // summaries are compared, in order.
        assertEquals(listOf("General", "Look and feel", "System", "Language", "English", "Application log", "Enabled",
            "Maximum number of messages", "Peripherals", "Peripherals timeout (seconds)", "300",
            "Show MAC address in the list", "Analytics", "Send usage analytics"),
            AppHost.visibleTexts(screen.requireActivity()).filter { it != screen.requireActivity().title })
        val settings = BLEApplication.instance.applicationSettings
        val store = BLEApplication.instance.applicationStore

        // The returned summary follows the stored value, and the choice must also switch the
        // default Locale to Italian.
        assertEquals("Italian", screen.choose("Etna_language", "Italian"))
        assertEquals(Locale.ITALIAN, Locale.getDefault())

        // The seek bar value is stored directly, so 200 stop-scan events leave 150 messages in the
        // tracer.
        screen.findPreference<SeekBarPreference>("Etna_max_number_of_messages")!!.value = 150
        repeat(200) { store.bleEventTracer.stopScan() }
        assertEquals(150, store.bleEventTracer.getMessages().size)
        // Logging starts enabled, so this turns it off: the start scan below must not be recorded,
        // leaving only Stop scan messages.
        screen.toggle("Etna_application_log_enabled")
        store.bleEventTracer.startScan()
        assertEquals(listOf("Stop scan"), store.bleEventTracer.getMessages().map { it.message }.distinct())

        // The text is stored as a string and read back by the settings as the Long 5; the two
        // toggles turn analytics off and MAC display on.
        screen.findPreference<EditTextPreference>("peripherals_timeout")!!.text = "5"
        screen.toggle("analytics_enabled")
        screen.toggle("show_peripheral_mac_address_in_list")
        assertEquals(listOf(5L, false, false, true),
            listOf(settings.peripheralsTimeout, settings.analyticsEnabled, store.analyticsManager.enabled, settings.showMacAddress))

        // Back on the list: MAC addresses shown, no application log in the menu.
        screen.requireActivity().finish()
        mainController.restart().start().resume()
        AppHost.answerPrompts(main)
        AppHost.advertise("AA:BB:CC:DD:EE:01", byteArrayOf(2, 1, 6))
        // With the setting on, the advertised peripheral's row shows its MAC address.
        AppHost.await { "MAC: AA:BB:CC:DD:EE:01" in AppHost.visibleTexts(main) }
        assertFalse("Application log" in AppHost.visibleMenuItems(main))

        // A new settings activity brings a new fragment, so screen is reassigned.
        screen = openSettings(main)
        assertEquals("Dark", screen.choose("Etna_look_and_feel", "Dark"))
        // Choosing Dark must set both the app-wide night mode and the theme held in the settings.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(EtnaTheme.Dark, settings.theme)
    }
}
