/*
 * Reaches the peripheral details screen as a user does, by launching, scanning, advertising the
 * BlueCoin, expanding its row and connecting, then checks that screen: the header and service
 * list, refreshing, the per-service profile pages in a ViewPager, bonding, and reconnecting and
 * disconnecting. connect() builds the details activity itself from the intent the main screen
 * started, because Robolectric records started activities without launching them. The GATT
 * services handed to acceptConnection are what the screen lists, and the "<n> services" text is
 * taken as the sign that discovery has finished.
 */
package com.st.dit.stbletoolbox.activities

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.st.dit.etnablemodule.services.ApplicationBLEService
import com.st.dit.stbletoolbox.AppHost
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.fragments.BatteryLevelProfileFragment
import com.st.dit.stbletoolbox.fragments.CommonProfileFragment
import com.st.dit.stbletoolbox.fragments.StandardProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeripheralDetailsActivityTest {
    private val address = MainActivityTest.BLUE_COIN
    /**
     * A battery service whose level characteristic holds 80, and a generic access service holding
     * the device name.
     */
    private val battery = AppHost.gattService("180f", "2a19" to 0x12, values = mapOf("2a19" to byteArrayOf(80)))
    private val genericAccess = AppHost.gattService("1800", "2a00" to 0x02, values = mapOf("2a00" to "BlueCoin".toByteArray()))

    @Test
    fun showsThePeripheralItsServicesAndTheirProfilePages() {
        val details = connect(battery, genericAccess)
        val texts = AppHost.visibleTexts(details).filter { it != details.title }
        // The header reads name, manufacturer, address and RSSI, then the Bond, Disconnect and
        // Refresh buttons and the service count.
        assertEquals(listOf("BlueCoin", "STMicroelectronics", address, "-70dB", "Bond", "Disconnect", "Refresh", "2 services"), texts.take(8))
        // The stack offers the services in no set order.
        assertEquals(setOf("Battery Service", "Generic Access"), texts.drop(8).toSet())
        // The link icon shows while the connection is up.
        assertEquals(R.drawable.ic_baseline_link_24, shadowOf(details.findViewById<ImageView>(R.id.perdet_status_icon).drawable).createdFromResId)

        // The peripheral now offers more services than the row can show, and is nearer: refresh finds both.
        val gatt = shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.last()
        // The shadow's new RSSI and added services are only picked up by the refresh below.
        shadowOf(gatt).setRssi(-42)
        listOf(AppHost.gattService("1802", "2a06" to 0x04), AppHost.gattService("aaaa", "bbbb" to 0x02)).forEach { shadowOf(gatt).addDiscoverableService(it) }
        details.findViewById<View>(R.id.perdet_refresh_button).performClick()
        // The count rises from 2 to 4 once the new discovery is done.
        AppHost.await { "4 services" in AppHost.visibleTexts(details) }
        assertTrue(details.findViewById<View>(R.id.perdet_service_scroll_more).isShown)
        // The service with no known name is shown by its full UUID, built from the Bluetooth base
        // UUID.
        assertTrue(AppHost.visibleTexts(details).containsAll(listOf("-42dB", "Immediate Alert", "0000AAAA-0000-1000-8000-00805F9B34FB")))

        // A service with no page of its own: the standard page alone, without tabs.
        select(details, "Generic Access")
        assertEquals(listOf(StandardProfileFragment::class.java), pages(details).map { it.javaClass })
        assertFalse(details.findViewById<View>(R.id.profile_tab_layout).isShown)
        // The standard page shows the service name, its short UUID and its characteristic names.
        assertTrue(AppHost.visibleTexts(details).containsAll(listOf("Generic Access", "1800", "Device Name")))

        select(details, "Battery Service")
        // The battery service gets its own profile page in front of the standard one.
        assertEquals(listOf(BatteryLevelProfileFragment::class.java, StandardProfileFragment::class.java), pages(details).map { it.javaClass })
        val tabs = details.findViewById<TabLayout>(R.id.profile_tab_layout)
        assertEquals(listOf("Profile", "Details"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = details.findViewById<View>(R.id.perdet_services_list)
        // Expanding hides the service list and the top header and leaves the profile container on
        // screen.
        pages(details)[0].requireView().findViewById<View>(R.id.perdet_profile_expand_icon).performClick()
        AppHost.idle()
        assertFalse(list.isShown || details.findViewById<View>(R.id.peripheral_detail_top).isShown)
        assertTrue(details.findViewById<View>(R.id.profile_fragment_container).isShown)
        // The details tab takes the expanded state over, and its icon brings the screen back.
        tabs.getTabAt(1)!!.select()
        AppHost.idle()
        pages(details)[1].requireView().findViewById<View>(R.id.perdet_profile_expand_icon).performClick()
        AppHost.idle()
        assertTrue(list.isShown && details.findViewById<View>(R.id.peripheral_detail_top).isShown)
    }

    @Test
    fun bondsAndRemovesTheBondAsTheSystemReports() {
        val details = connect(battery)
        val device = AppHost.bluetoothAdapter.getRemoteDevice(address)
        // Makes the shadow device's createBond succeed, so the click below can change its bond
        // state.
        shadowOf(device).setCreatedBond(true)
        val bond = details.findViewById<View>(R.id.perdet_bond_button)
        assertTrue("Bond" in AppHost.visibleTexts(details))
        bond.performClick()
        // The button text is checked only after each bondStateChanged report, first Bonding and
        // then Delete bond.
        AppHost.await { device.bondState == BluetoothDevice.BOND_BONDED }
        for ((state, text) in listOf(BluetoothDevice.BOND_BONDING to "Bonding", BluetoothDevice.BOND_BONDED to "Delete bond")) {
            AppHost.bondStateChanged(address, state)
            AppHost.await { text in AppHost.visibleTexts(details) }
        }
        details.findViewById<View>(R.id.perdet_bond_button).performClick()
        AppHost.await { device.bondState == BluetoothDevice.BOND_NONE }
        // After the bond is removed, reporting BOND_NONE puts the button back to Bond.
        AppHost.bondStateChanged(address, BluetoothDevice.BOND_NONE)
        AppHost.await { "Bond" in AppHost.visibleTexts(details) }
    }

    @Test
    fun connectsFromTheDetailsScreenAndBackDisconnectsFirst() {
        val details = connect(battery)
        val button = details.findViewById<TextView>(R.id.perdet_connect_button)
        // The peripheral drops the link by itself; the screen's button connects again.
        AppHost.dropConnection(address)
        AppHost.await { button.text == "Connect" }
        button.performClick()
        // While reconnecting, a progress bar replaces the button.
        AppHost.await { details.findViewById<View>(R.id.perdet_connect_button_progress_bar).isShown && !button.isShown }
        AppHost.acceptConnection(address, battery)
        AppHost.await { button.text == "Disconnect" && button.isShown }

        // Back while connected starts a disconnect and keeps the screen open; the button hides
        // behind the progress bar.
        details.onBackPressed()
        AppHost.await { details.findViewById<View>(R.id.perdet_connect_button_progress_bar).isShown }
        assertFalse(details.isFinishing || details.findViewById<View>(R.id.perdet_connect_button).isShown)

        AppHost.dropConnection(address)
        // The screen finishes only once the link has dropped, and its icon and button show the
        // disconnected state.
        AppHost.await { details.isFinishing }
        assertEquals(R.drawable.ic_baseline_link_off_24, shadowOf(details.findViewById<ImageView>(R.id.perdet_status_icon).drawable).createdFromResId)
        assertTrue("Connect" in AppHost.visibleTexts(details))
    }

    /** From the list: the BlueCoin's row connects, the peripheral offers [services], and the details screen opens. */
    private fun connect(vararg services: BluetoothGattService): PeripheralDetailsActivity {
        val main = AppHost.launch().get()
        AppHost.answerPrompts(main)
        val service = AppHost.services[ApplicationBLEService::class.java] as ApplicationBLEService
        AppHost.await { service.isScanning() }
        AppHost.advertise(address, MainActivityTest.blueCoin, -70)
        val list = main.findViewById<RecyclerView>(R.id.peripherals_recycler_view)
        AppHost.await { list.childCount == 1 }
        // The row has to be expanded first, or its connect button is not shown.
        list.getChildAt(0).findViewById<View>(R.id.peripheral_top_row).performClick()
        AppHost.idle()
        list.getChildAt(0).findViewById<View>(R.id.peripheral_row_button_connect).performClick()
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.isNotEmpty() }
        AppHost.acceptConnection(address, *services)
        var intent: Intent? = null
        AppHost.await { intent = MainActivityTest.startedDetails(main); intent != null }
        // Builds and starts the details activity from the captured intent, which carries the
        // peripheral's MAC.
        val details = Robolectric.buildActivity(PeripheralDetailsActivity::class.java, intent).setup().get()
        // Waits for a count equal to the number of services passed in, so discovery is complete
        // before the caller checks anything.
        AppHost.await { "${services.size} services" in AppHost.visibleTexts(details) }
        return details
    }

    /**
     * Taps the service row with the given name, then waits until its profile pages have been
     * created.
     */
    private fun select(details: PeripheralDetailsActivity, name: String) {
        val list = details.findViewById<RecyclerView>(R.id.perdet_services_list)
        (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.perdet_service_name).text == name }.performClick()
        AppHost.await { pages(details).isNotEmpty() }
    }

    /**
     * Keeps only profile fragments whose view sits directly in the pager, so fragments shown
     * elsewhere are ignored; with no pager on screen the list is empty.
     */
    private fun pages(details: PeripheralDetailsActivity) =
        details.findViewById<ViewPager>(R.id.profile_view_pager)?.let { pager ->
            details.supportFragmentManager.fragments.filterIsInstance<CommonProfileFragment>().filter { it.view?.parent === pager }
        } ?: emptyList()
}
