/*
 * Checks under Robolectric that connecting to a peripheral, discovering its services and selecting
 * one produce analytics events in both the console provider and the App Center provider, read back
 * from the Android log. It also checks three more things. An event tracked before launch is still
 * delivered. Turning the analytics_enabled preference off stops events, and turning it back on
 * resumes them. The profile page's log icon opens the application log with the connection history.
 */
package com.st.dit.stbletoolbox.analytics

import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.view.View
import androidx.preference.PreferenceManager
import com.microsoft.appcenter.AppCenter
import com.st.dit.stbletoolbox.AppHost
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.activities.ApplicationLogActivity
import com.st.dit.stbletoolbox.activities.PeripheralDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Idling the queue loopers twice also delivers events that the first pass handed on to the
     * second queue. For EtnaAzureAnalytics only lines starting with Track are kept, so other
     * messages under that tag don't change the counts.
     */
    private fun logs(tag: String): List<String> {
        // The manager and the App Center provider each hand events on through a thread of this name.
        repeat(2) { ShadowLooper.getAllLoopers().filter { it.thread.name == "EtnaAnalyticsManager_queue" }.forEach { shadowOf(it).idle() } }
        return ShadowLog.getLogsForTag(tag).map { it.msg }.filter { tag != "EtnaAzureAnalytics" || it.startsWith("Track") }
    }

    private fun texts(activity: Activity) = AppHost.visibleTexts(activity)

    /**
     * The tall h1000dp screen keeps the advertised row and the service entries on screen for
     * tapping.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun connectionDiscoveryAndSelectionReachTheProviders() {
        // An event tracked before the main screen sets App Center up is sent once it is.
        BLEApplication.instance.applicationStore.analyticsManager.trackEvent("Early")
        val main = AppHost.launch().get()
        AppHost.answerPrompts(main)
        val address = "AA:BB:CC:DD:EE:01"
        // The advertisement carries the name abcd, which both the list row and the analytics
        // events show.
        AppHost.advertise(address, byteArrayOf(2, 1, 6, 5, 9) + "abcd".toByteArray())
        AppHost.await { "abcd" in texts(main) }
        AppHost.tap(main, "abcd")
        AppHost.tap(main, "Connect")
        // A GATT client opened on the shadowed remote device marks the connection attempt, and
        // only then can the test answer it.
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.isNotEmpty() }
        // Battery Service gets a readable, notifying level characteristic, and Device Information
        // gets one readable characteristic; the 16-bit ids show up below as full 128-bit UUIDs.
        AppHost.acceptConnection(address, AppHost.gattService("180F", "2A19" to (PROPERTY_READ or PROPERTY_NOTIFY)),
            AppHost.gattService("180A", "2A29" to PROPERTY_READ))
        // Waits until the connection has started the details activity.
        AppHost.await { shadowOf(main).peekNextStartedActivity() != null }
        val details = AppHost.follow(main, PeripheralDetailsActivity::class.java)
        AppHost.await { "Battery Service" in texts(details) }
        AppHost.tap(details, "Battery Service")

        // Selecting Battery Service must produce this exact message, which names the service and
        // its one characteristic.
        val battery = "0000180f-0000-1000-8000-00805f9b34fb"
        val selected = "Service selected: Peripheral name: abcd, Service name: Battery Service, Service identifier: $battery, " +
                "Characteristics name: Battery Level, Characteristics id: 00002a19-0000-1000-8000-00805f9b34fb"
        // Four console events are expected: Early, the connection, a single discovery event for
        // both services, and the selection.
        AppHost.await { logs("EtnaConsoleAnalytics").size == 4 }
        val discovered = logs("EtnaConsoleAnalytics").single { it.startsWith("Service discovered: Service identifier: ") }
        // The discovery event joins both service UUIDs with commas in no fixed order, so they are
        // compared as a set.
        assertEquals(setOf(battery, "0000180a-0000-1000-8000-00805f9b34fb"), discovered.substringAfter("identifier: ").split(", ").toSet())
        // The early event's console line is just its name and a colon, since it has no details.
        assertEquals(setOf("Early: ", "Peripheral connected: Peripheral name: abcd", discovered, selected), logs("EtnaConsoleAnalytics").toSet())
        assertTrue(AppCenter.isConfigured())
        assertEquals(setOf("Track Event: Early", "Track Event: Peripheral connected", "Track Event: Service discovered",
            "Track Event: Service selected"), logs("EtnaAzureAnalytics").toSet())

        // The analytics setting off, then on again.
        val preferences = PreferenceManager.getDefaultSharedPreferences(main)
        // commit stores the value before it returns, so the next tap already sees analytics off.
        preferences.edit().putBoolean("analytics_enabled", false).commit()
        AppHost.tap(details, "Device Information")
        // With analytics off, selecting Device Information adds nothing, and both logs stay at
        // four events.
        assertEquals(4 to 4, logs("EtnaConsoleAnalytics").size to logs("EtnaAzureAnalytics").size)
        preferences.edit().putBoolean("analytics_enabled", true).commit()
        AppHost.tap(details, "Battery Service")
        // Once analytics is back on, reselecting Battery Service gives a fifth Track line and
        // repeats the earlier console message.
        AppHost.await { logs("EtnaAzureAnalytics").size == 5 }
        assertEquals(selected, logs("EtnaConsoleAnalytics").last())

        // The profile page's log icon opens the log, with the connection and the discovery.
        details.findViewById<View>(R.id.perdet_profile_log_icon).performClick()
        // The log screen must list the connection attempt, the connection and the discovery.
        val log = AppHost.follow(details, ApplicationLogActivity::class.java)
        assertTrue(texts(log).containsAll(listOf("Connecting to peripheral", "Peripheral connected", "Service discovered")))
    }
}
