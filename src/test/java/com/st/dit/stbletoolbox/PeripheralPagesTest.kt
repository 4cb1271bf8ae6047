package com.st.dit.stbletoolbox

import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.st.dit.stbletoolbox.activities.PeripheralDetailsActivity
import com.github.mikephil.charting.charts.LineChart
import com.st.dit.stbletoolbox.fragments.HeartRateProfileFragment
import com.st.dit.stbletoolbox.fragments.StandardProfileFragment
import com.st.dit.stbletoolbox.views.ChartLayout
import com.st.dit.etnamodule.views.EtnaSectionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.st.dit.stbletoolbox.activities.AdvertisementActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeripheralPagesTest {

    private val address = "00:80:E1:26:0A:1B"

    /** An ST board's advertisement: flags, name, TX power, heart rate and battery services, BlueST data with its MAC. */
    private val stBoard = bytes("020106", "060948525354 4D", "020AF8", "05030D180F18", "0DFF0102 00E00000 0080E1260A1B")

    private fun bytes(vararg hex: String) = hex.joinToString("").replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** The app started on its list, with the peripheral advertising [record] once. */
    private fun listed(record: ByteArray = stBoard): Activity {
        val main = AppHost.launch().get()
        AppHost.answerPrompts(main)
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        AppHost.advertise(address, record, -67)
        AppHost.await { main.findViewById<View>(R.id.peripheral_row_button_advertisement) != null }
        return main
    }

    /** Connects from the list, lets the peripheral offer [services] and opens [serviceId]'s page from the details screen. */
    private inline fun <reified T : Fragment> openPage(serviceId: String, vararg services: BluetoothGattService): T {
        val main = listed()
        main.findViewById<View>(R.id.peripheral_row_button_connect).performClick()
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.isNotEmpty() }
        AppHost.acceptConnection(address, *services)
        AppHost.await { shadowOf(main).peekNextStartedActivity() != null }
        return choose(Robolectric.buildActivity(PeripheralDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get(), serviceId)
    }

    /** Taps [serviceId]'s row on the details screen and returns its page of type [T] once resumed. */
    private inline fun <reified T : Fragment> choose(details: FragmentActivity, serviceId: String): T {
        val list = details.findViewById<RecyclerView>(R.id.perdet_services_list)
        val position = BLEApplication.instance.applicationStore.getPeripheralByAddress(address)!!.services.indexOfFirst { it.shortId == serviceId }
        AppHost.await { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppHost.await { details.supportFragmentManager.fragments.any { it is T && it.isResumed } }
        return details.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun standardPage() {
        val service = AppHost.gattService("fe40", "fe41" to (PROPERTY_READ or PROPERTY_WRITE), "fe42" to PROPERTY_NOTIFY,
            values = mapOf("fe41" to bytes("0100")))
        val page = openPage<StandardProfileFragment>("FE40", service)
        val gatt = shadowOf(shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.last())
        fun section(id: Int) = page.requireView().findViewById<View>(id)
        fun value(id: Int) = section(id).findViewById<TextView>(R.id.characteristic_value).text.toString()

        val writable = section(R.id.perdet_profile_writeable_section)
        val input = writable.findViewById<EditText>(R.id.characteristic_write_value)
        val send = writable.findViewById<View>(R.id.characteristic_send_button)
        writable.findViewById<View>(R.id.characteristic_action_button).performClick()
        input.setText("0A 0G")
        assertFalse(send.isEnabled)
        input.setText("0A 0B")
        send.performClick()
        AppHost.await { gatt.latestWrittenBytes?.contentEquals(bytes("0A0B")) == true }

        service.getCharacteristic(AppHost.uuid("fe41")).value = bytes("CAFE")
        section(R.id.perdet_profile_readable_section).findViewById<View>(R.id.characteristic_action_button).performClick()
        AppHost.await { value(R.id.perdet_profile_readable_section) == "CAFE" }

        input.setText("")
        writable.findViewById<View>(R.id.radio_ascii).performClick()
        input.setText("Hi")
        send.performClick()
        AppHost.await { gatt.latestWrittenBytes?.contentEquals("Hi".toByteArray()) == true }

        val notifiable = section(R.id.perdet_profile_notifiable_section)
        val switch = notifiable.findViewById<CompoundButton>(R.id.characteristic_switch_button)
        val config = service.getCharacteristic(AppHost.uuid("fe42")).getDescriptor(AppHost.uuid("2902"))
        switch.performClick()
        AppHost.await { switch.isChecked && config.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
        AppHost.notify(address, "fe42", bytes("BEEF"))
        AppHost.await { value(R.id.perdet_profile_notifiable_section) == "BEEF" }
        switch.performClick()
        AppHost.await { !switch.isChecked && config.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) }
        val reopened = choose<StandardProfileFragment>(page.requireActivity(), "FE40")
        assertFalse(reopened.requireView().findViewById<View>(R.id.perdet_profile_notifiable_section)
            .findViewById<CompoundButton>(R.id.characteristic_switch_button).isChecked)
    }

    /** The values charted by the ChartLayout [id] of this page. */
    private fun Fragment.chart(id: Int) = requireView().findViewById<View>(id).findViewById<LineChart>(R.id.chart_wrapper)
        .lineData.dataSets.first().let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y.toInt() } }

    @Test
    fun heartRatePage() {
        val page = openPage<HeartRateProfileFragment>("180D", AppHost.gattService("180d", "2a37" to PROPERTY_NOTIFY,
            "2a38" to PROPERTY_READ, "2a39" to PROPERTY_WRITE, values = mapOf("2a38" to bytes("01"))))
        AppHost.await { page.text(R.id.position_value) == "Chest" }
        assertEquals("Chest", page.requireView().findViewById<View>(R.id.heart_rate_body_view).contentDescription)

        // 8-bit rate 72, skin contact supported and detected, 1000 kJ spent, RR intervals 768/1024 and 1024/1024 s
        AppHost.notify(address, "2a37", bytes("1E48E80300030004"))
        AppHost.await { page.text(R.id.rr_intervals_value) == "0.75, 1.0" }
        assertEquals("Yes", page.text(R.id.skin_contact_value))
        assertEquals(listOf(239), page.chart(R.id.energy_chart))
        // 16-bit rate 300, skin contact supported but not detected, no energy nor RR intervals
        AppHost.notify(address, "2a37", bytes("052C01"))
        AppHost.await { page.text(R.id.skin_contact_value) == "No" }
        assertEquals("Not supported", page.text(R.id.rr_intervals_value))
        assertEquals(listOf(72, 300), page.chart(R.id.heart_rate_chart))
        assertEquals("300", page.requireView().findViewById<ChartLayout>(R.id.heart_rate_chart).chartValue.text.toString())
    }

    @Test
    fun advertisementScreen() {
        val main = listed()
        main.findViewById<View>(R.id.peripheral_row_button_advertisement).performClick()
        val adv = Robolectric.buildActivity(AdvertisementActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        AppHost.idle()

        assertEquals(listOf("HRSTM", address, "STMicroelectronics", "RSSI", "-67dB", "Last seen", "moments ago", "Connectable",
            "Services", "Heart Rate", "180D", "Battery Service", "180F",
            "Advertisement", "TX power", "-8dB", "Data status", "0", "Flags", "6",
            "Manufacturer data", "0201", "00E0-0000-0080-E126-0A1B", adv.title), AppHost.visibleTexts(adv))
        fun icon(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId
        val services = adv.findViewById<EtnaSectionView>(R.id.adv_services_container).body
        assertEquals(listOf(R.drawable.ic_heart_rate_24, R.drawable.ic_battery_24),
            (0 until services.childCount).map { icon(services.getChildAt(it), R.id.adv_service_icon) })
        assertEquals(R.drawable.ic_baseline_check_24, icon(adv.window.decorView, R.id.adv_connectivity_status_image))
    }
}
