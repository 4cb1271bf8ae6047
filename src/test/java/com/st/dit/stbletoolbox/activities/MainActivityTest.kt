/*
 * Launches the main activity under Robolectric and checks the peripheral list that the BLE
 * service's scan fills: the start screen, stopping and restarting the scan, rows with name,
 * manufacturer, MAC and RSSI, row expiry, the Bluetooth and location prompts, search, sorting, and
 * connecting from an expanded row. Most tests begin through start(), which answers the launch
 * prompts and waits until ApplicationBLEService reports scanning, then fake advertisements through
 * AppHost. List updates arrive asynchronously, so checks poll with AppHost.await instead of
 * asserting once. The addresses, advertisement records and startedDetails in the companion object
 * are shared with PeripheralDetailsActivityTest.
 */
package com.st.dit.stbletoolbox.activities

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.st.dit.etnablemodule.services.ApplicationBLEService
import com.st.dit.stbletoolbox.AppHost
import com.st.dit.stbletoolbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnThePeripheralListAndScans() {
        val activity = AppHost.launch().get()
        AppHost.answerPrompts(activity)

        assertTrue(activity is MainActivity)
        // Before anything is advertised, the screen shows the four sort buttons and a count of
        // zero.
        assertEquals(listOf("None", "RSSI", "Name", "Manufacturer", "0 devices"),
            AppHost.visibleTexts(activity).filter { it != activity.title })
        // While a scan runs, the menu offers Stop scan in place of Start scan.
        assertEquals(listOf("Search", "Stop scan", "Settings", "Application log"), AppHost.visibleMenuItems(activity))
    }

    @Test
    fun scansAndListsTheAdvertisedPeripherals() {
        // Turns on the MAC line that the expected row texts below include; commit() writes it
        // synchronously, before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app).edit()
            .putBoolean("show_peripheral_mac_address_in_list", true).commit()
        val activity = start()
        // Starting the scan requests both location permissions.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        advertiseAll(activity)

        // drop(4) skips the sort labels; with no sort chosen, rows keep the order in which the
        // peripherals were advertised, and each row reads name, manufacturer, MAC and RSSI.
        assertEquals(listOf("3 devices", "BlueCoin", "STMicroelectronics", "MAC: $BLUE_COIN", "-70 dB",
            "airtag", "Apple, Inc.", "MAC: $AIRTAG", "-90 dB", "Keyboard", "Microsoft", "MAC: $KEYBOARD", "-40 dB"),
            AppHost.visibleTexts(activity).filter { it != activity.title }.drop(4))
        // The ST logo for the ST board; an advertised service's logo wins over the manufacturer's.
        assertEquals(listOf(R.drawable.ic_st_microelectronics, R.drawable.ic_battery_24, R.drawable.ic_microsoft_logo),
            rows(activity).map { shadowOf(it.findViewById<ImageView>(R.id.peripheral_row_icon).drawable).createdFromResId })

        val service = AppHost.services[ApplicationBLEService::class.java] as ApplicationBLEService
        shadowOf(activity).clickMenuItem(R.id.menu_main_stop_scan)
        // A stop is confirmed three ways: the service, the menu label, and, on the next line, the
        // scanner's registered callbacks.
        AppHost.await { !service.isScanning() && "Start scan" in AppHost.visibleMenuItems(activity) }
        assertTrue(shadowOf(AppHost.bluetoothAdapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        shadowOf(activity).clickMenuItem(R.id.menu_main_start_scan)
        AppHost.await { service.isScanning() && "Stop scan" in AppHost.visibleMenuItems(activity) }
        // The previous scan's peripherals are dropped.
        assertEquals(emptyList<String>(), names(activity))
        assertTrue("0 devices" in AppHost.visibleTexts(activity))
        AppHost.advertise(KEYBOARD, keyboard, -40)
        // Both the row and the count text follow the one new advertisement.
        AppHost.await { names(activity) == listOf("Keyboard") && "1 devices" in AppHost.visibleTexts(activity) }
    }

    @Test
    fun expiresUnseenPeripheralsAndAsksForBluetoothAndLocation() {
        val activity = start()
        AppHost.advertise(KEYBOARD, keyboard, -40)
        AppHost.await { rows(activity).size == 1 }
        // A fresh row has a background colour of 0, which is transparent.
        assertEquals(0, (rows(activity)[0].background as ColorDrawable).color)
        // The timeout preference is stored as a string; "0" lets the row be marked expired at its
        // next check, and await is given 1000 to leave time for that.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app).edit().putString("peripherals_timeout", "0").commit()
        val expired = activity.getColor(R.color.peripheral_row_expired_background)
        AppHost.await(1000) { (rows(activity)[0].background as ColorDrawable).color == expired }

        val service = AppHost.services[ApplicationBLEService::class.java] as ApplicationBLEService
        // The scan is stopped first so that Start scan goes through the location and Bluetooth
        // checks again.
        shadowOf(activity).clickMenuItem(R.id.menu_main_stop_scan)
        AppHost.await { !service.isScanning() }
        val location = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setLocationEnabled(false)
        // With location off, the app shows the ask_for_location dialog, and allowing it opens the
        // system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startScanAndAllow(activity, R.string.ask_for_location))
        shadowOf(location).setLocationEnabled(true)
        shadowOf(AppHost.bluetoothAdapter).setEnabled(false)
        // With location back on but Bluetooth off, allowing the ask_for_bluetooth dialog asks the
        // system to enable the adapter.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, startScanAndAllow(activity, R.string.ask_for_bluetooth))
        // Lets pending work run; the adapter is still disabled, so no scan should have started.
        AppHost.await { true }
        assertFalse(service.isScanning())
    }

    @Test
    fun searchFiltersByNameMacAddressAndManufacturer() {
        val activity = start()
        advertiseAll(activity)
        val search = shadowOf(activity).optionsMenu.findItem(R.id.main_menu_filter_peripherals).actionView as SearchView
        // "coin" matches the name regardless of case, "c0:00" the airtag's MAC in lower case,
        // "microsoft" the manufacturer, and the empty query brings every row back.
        for ((query, shown) in listOf("coin" to listOf("BlueCoin"), "c0:00" to listOf("airtag"),
                "microsoft" to listOf("Keyboard"), "" to listOf("BlueCoin", "airtag", "Keyboard"))) {
            search.setQuery(query, false)
            AppHost.await { names(activity) == shown && "${shown.size} devices" in AppHost.visibleTexts(activity) }
        }
    }

    @Test
    fun sortButtonsOrderTheList() {
        val activity = start()
        advertiseAll(activity)
        // RSSI puts the strongest first (-40, -70, -90); name ordering ignores case, so "airtag"
        // comes before "BlueCoin"; manufacturer runs Apple, Microsoft, STMicroelectronics; None
        // returns to advertisement order.
        for ((button, order) in listOf(R.id.sort_peripheral_rssi to listOf("Keyboard", "BlueCoin", "airtag"),
                R.id.sort_peripheral_name to listOf("airtag", "BlueCoin", "Keyboard"),
                R.id.sort_peripheral_manufacturer to listOf("airtag", "Keyboard", "BlueCoin"),
                R.id.sort_peripheral_none to listOf("BlueCoin", "airtag", "Keyboard"))) {
            activity.findViewById<View>(button).performClick()
            AppHost.await { names(activity) == order }
        }
        // A sorted list takes in what the scan reports next.
        activity.findViewById<View>(R.id.sort_peripheral_rssi).performClick()
        // At -30 the airtag is now the strongest, so it moves to the top and its row shows the new
        // RSSI.
        AppHost.advertise(AIRTAG, airtag, -30)
        AppHost.await { names(activity) == listOf("airtag", "Keyboard", "BlueCoin") && "-30 dB" in AppHost.visibleTexts(activity) }
    }

    @Test
    fun connectFromTheRowOpensTheDetails() {
        val activity = start()
        val row = expandRow(activity)
        // While connecting, a progress bar takes the button's place.
        row.findViewById<View>(R.id.peripheral_row_button_connect).performClick()
        AppHost.await { row.findViewById<View>(R.id.peripheral_row_extension_connect_button_progress_bar).isShown }
        assertFalse(row.findViewById<View>(R.id.peripheral_row_button_connect).isShown)

        // Waits until the app has opened a GATT client to the board before the shadow accepts the
        // connection.
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(BLUE_COIN)).bluetoothGatts.isNotEmpty() }
        AppHost.acceptConnection(BLUE_COIN, AppHost.gattService("180f", "2a19" to 0x02))
        var details: Intent? = null
        // startedDetails consumes started activities, so its result is kept in details as soon as
        // it is found.
        AppHost.await { details = startedDetails(activity); details != null }
        assertEquals(BLUE_COIN, details!!.getStringExtra(PeripheralDetailsActivity.PERIPHERAL_MAC_KEY))
        // Once connected, the row's button turns into Disconnect.
        AppHost.await { rows(activity)[0].findViewById<TextView>(R.id.peripheral_row_button_connect).text == "Disconnect" }
    }

    @Test
    fun failedConnectionShowsTheErrorAndTheButtonComesBack() {
        val activity = start()
        expandRow(activity).findViewById<View>(R.id.peripheral_row_button_connect).performClick()
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(BLUE_COIN)).bluetoothGatts.isNotEmpty() }
        // The connection fails with status 133 instead of being accepted.
        AppHost.dropConnection(BLUE_COIN, 133)
        fun shown(id: Int) = rows(activity)[0].findViewById<View>(id).isShown
        // The error message first replaces the button, and the second wait checks that the button
        // comes back on its own.
        AppHost.await(500) { shown(R.id.connection_error_message) && !shown(R.id.peripheral_row_button_connect) }
        AppHost.await(500) { !shown(R.id.connection_error_message) && shown(R.id.peripheral_row_button_connect) }
        assertEquals("Connect", rows(activity)[0].findViewById<TextView>(R.id.peripheral_row_button_connect).text)
        // A failed connection starts no details screen.
        assertEquals(null, startedDetails(activity))
    }

    /**
     * Launches the app, answers its prompts and returns only once the BLE service reports
     * scanning, so later advertisements reach the list.
     */
    private fun start(): Activity {
        val activity = AppHost.launch().get()
        AppHost.answerPrompts(activity)
        val service = AppHost.services[ApplicationBLEService::class.java] as ApplicationBLEService
        AppHost.await { service.isScanning() }
        return activity
    }

    /**
     * Advertises BlueCoin, airtag and Keyboard in that order, which is the unsorted order the
     * other tests expect, and waits until all three rows are in the list.
     */
    private fun advertiseAll(activity: Activity) {
        AppHost.advertise(BLUE_COIN, blueCoin, -70)
        AppHost.advertise(AIRTAG, airtag, -90)
        AppHost.advertise(KEYBOARD, keyboard, -40)
        AppHost.await { names(activity).size == 3 }
    }

    /**
     * Tapping a row's top part expands it and reveals its connect button; the row is found again
     * after each wait because the list may rebind its views.
     */
    private fun expandRow(activity: Activity): View {
        AppHost.advertise(BLUE_COIN, blueCoin, -70)
        AppHost.await { rows(activity).size == 1 }
        rows(activity)[0].findViewById<View>(R.id.peripheral_top_row).performClick()
        AppHost.await { rows(activity)[0].findViewById<View>(R.id.peripheral_row_button_connect).isShown }
        return rows(activity)[0]
    }

    /** Taps Start scan, finds the app's dialog with [message], allows it, and returns the action it starts. */
    private fun startScanAndAllow(activity: Activity, message: Int): String? {
        shadowOf(activity).clickMenuItem(R.id.menu_main_start_scan)
        // Idling lets the dialog appear before its text is read.
        AppHost.idle()
        assertTrue(activity.getString(message) in AppHost.visibleTexts(activity))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // Null when allowing the dialog started no activity.
        return shadowOf(activity).nextStartedActivity?.action
    }

    /**
     * Reads only the RecyclerView's attached children, that is, the rows currently laid out.
     */
    private fun rows(activity: Activity): List<View> =
        activity.findViewById<RecyclerView>(R.id.peripherals_recycler_view).let { list -> (0 until list.childCount).map(list::getChildAt) }

    private fun names(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.peripheral_row_name).text.toString() }

    companion object {
        const val BLUE_COIN = "00:80:E1:26:00:01"
        const val AIRTAG = "C0:00:00:00:00:02"
        const val KEYBOARD = "D0:00:00:00:00:03"
        // BlueST data: protocol 1, board type 3 (BlueCoin), feature mask; read by the scan record as company 0x0301.
        val blueCoin = AppHost.advertisementRecord("BlueCoin", 0x0301, byteArrayOf(0, 0xE0.toByte(), 0, 0))
        /**
         * Besides Apple's company data the airtag advertises the 0x180F Battery Service, whose
         * battery logo the row test expects in place of the manufacturer's.
         */
        val airtag = AppHost.advertisementRecord("airtag", 0x004C, byteArrayOf(0x12, 0x19), 0x180F)
        val keyboard = AppHost.advertisementRecord("Keyboard", 0x0006, byteArrayOf(1))

        /** The details screen the activity started, if any (other started activities are passed over). */
        fun startedDetails(activity: Activity): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == PeripheralDetailsActivity::class.java.name }
    }
}
