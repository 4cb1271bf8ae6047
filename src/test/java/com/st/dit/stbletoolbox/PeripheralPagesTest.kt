/*
 * Drives the app through its peripheral screens under Robolectric, with AppHost playing both the
 * Android system and an ST board. listed starts the app and lets the board advertise. openPage
 * connects from the list and opens the details screen, and choose taps a service row to bring up
 * that service's page. Each test then feeds GATT reads and notifications and reads the page back
 * through text, chart and rows. The app works on BLE service threads as well as the main looper,
 * so every step after an action waits with AppHost.await instead of asserting at once.
 * BusyAfterWrites replaces the GATT shadow in bandwidthPage so the peripheral stops taking writes.
 */
package com.st.dit.stbletoolbox

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.activities.AdvertisementActivity
import com.st.dit.stbletoolbox.activities.PeripheralDetailsActivity
import com.st.dit.stbletoolbox.fragments.BatteryLevelProfileFragment
import com.st.dit.stbletoolbox.fragments.BloodPressureMeasurementProfileFragment
import com.st.dit.stbletoolbox.fragments.DeviceInformationFragment
import com.st.dit.stbletoolbox.fragments.GlucoseProfileFragment
import com.st.dit.stbletoolbox.fragments.HealthThermometerMeasurementProfileFragment
import com.st.dit.stbletoolbox.fragments.HeartRateProfileFragment
import com.st.dit.stbletoolbox.fragments.ImmediateAlertFragment
import com.st.dit.stbletoolbox.fragments.LinkLossFragment
import com.st.dit.stbletoolbox.fragments.StandardProfileFragment
import com.st.dit.stbletoolbox.fragments.bandwidth.BandwidthProfileFragment
import com.st.dit.stbletoolbox.fragments.bandwidth.DownloadBandwidthDataFragment
import com.st.dit.stbletoolbox.fragments.bandwidth.UploadBandwidthDataFragment
import com.st.dit.stbletoolbox.fragments.bandwidth.ValueRepresentation
import com.st.dit.stbletoolbox.views.ChartLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class PeripheralPagesTest {

    /**
     * The same MAC is used for the advertisement, the connection, every GATT lookup and the store
     * lookup in choose; stBoard's manufacturer data ends with these same six bytes.
     */
    private val address = "00:80:E1:26:0A:1B"

    /** An ST board's advertisement: flags, name, TX power, heart rate and battery services, BlueST data with its MAC. */
    private val stBoard = bytes("020106", "060948525354 4D", "020AF8", "05030D180F18", "0DFF0102 00E00000 0080E1260A1B")

    /**
     * Joins the pieces, drops spaces and parses each two-digit pair as one byte, so "0A 0B" gives
     * 0x0A, 0x0B; a piece may be split anywhere, since only the joined string is chunked.
     */
    private fun bytes(vararg hex: String) = hex.joinToString("").replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** The app started on its list, with the ST board advertising once. */
    private fun listed(): Activity {
        val main = AppHost.launch().get()
        // answerPrompts turns Bluetooth on and grants the permissions the app asks for at start.
        AppHost.answerPrompts(main)
        // The scan callback is registered on the service's thread, and an advertisement sent
        // before it exists would reach no scan.
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        AppHost.advertise(address, stBoard, -67)
        // The row's advertisement button exists only once the app has listed the board.
        AppHost.await { main.findViewById<View>(R.id.peripheral_row_button_advertisement) != null }
        return main
    }

    /** Connects from the list, lets the peripheral offer [services] and opens [serviceId]'s page from the details screen. */
    private inline fun <reified T : Fragment> openPage(serviceId: String, vararg services: BluetoothGattService): T {
        val main = listed()
        main.findViewById<View>(R.id.peripheral_row_button_connect).performClick()
        // The app opens a BluetoothGatt only after the connect tap, and acceptConnection adds
        // services only to GATT objects that already exist, so it has to wait for one.
        AppHost.await { shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.isNotEmpty() }
        AppHost.acceptConnection(address, *services)
        // A successful connection makes the list start PeripheralDetailsActivity; the activity is
        // built from that started intent, as Android would.
        AppHost.await { shadowOf(main).peekNextStartedActivity() != null }
        return choose(Robolectric.buildActivity(PeripheralDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get(), serviceId)
    }

    /** Taps [serviceId]'s row on the details screen and returns its page of type [T] once resumed. */
    private inline fun <reified T : Fragment> choose(details: FragmentActivity, serviceId: String): T {
        val list = details.findViewById<RecyclerView>(R.id.perdet_services_list)
        // The row position comes from the application store's service list, which has to be in the
        // same order as the details list; the store keeps short ids in upper case, such as "FE40".
        val position = BLEApplication.instance.applicationStore.getPeripheralByAddress(address)!!.services.indexOfFirst { it.shortId == serviceId }
        // The RecyclerView binds rows on a later looper pass, so the holder may not exist right
        // after the screen is set up.
        AppHost.await { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The page arrives through a fragment transaction and counts only once resumed; single()
        // then fails if two pages of type T are present.
        AppHost.await { details.supportFragmentManager.fragments.any { it is T && it.isResumed } }
        return details.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** The bytes the peripheral last received from the app. */
    private fun written() = shadowOf(shadowOf(AppHost.bluetoothAdapter.getRemoteDevice(address)).bluetoothGatts.last()).latestWrittenBytes

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** The values charted by the ChartLayout [id] of this page. */
    private fun Fragment.chart(id: Int) = requireView().findViewById<View>(id).findViewById<LineChart>(R.id.chart_wrapper)
        .lineData.dataSets.first().let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y.toInt() } }

    /** The rows of the data list panel [id]: key to text, or to true/false for a check or cross icon. */
    private fun Fragment.rows(id: Int) = requireView().findViewById<ViewGroup>(id).let { panel ->
        (0 until panel.childCount).map { panel.getChildAt(it) }.associate { row ->
            val value = row.findViewById<TextView>(R.id.data_list_value)
            // associate keeps the last row for a repeated key; an icon row compares only against
            // the check drawable, so any other icon gives false.
            row.findViewById<TextView>(R.id.data_list_key).text.toString() to (if (value.visibility == View.VISIBLE) value.text.toString()
                else shadowOf(row.findViewById<ImageView>(R.id.data_list_icon).drawable).createdFromResId == R.drawable.ic_baseline_check_24)
        }
    }

    @Test
    fun advertisementScreen() {
        val main = listed()
        // The advertisement button opens AdvertisementActivity for this board without connecting.
        main.findViewById<View>(R.id.peripheral_row_button_advertisement).performClick()
        val adv = Robolectric.buildActivity(AdvertisementActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        AppHost.idle()

        // visibleTexts walks the view tree in order, so this list also fixes the layout order; the
        // TX power byte F8 read as signed gives -8 dB, and Flags 6 is the 0x06 of the flags field.
        assertEquals(listOf("HRSTM", address, "STMicroelectronics", "RSSI", "-67dB", "Last seen", "moments ago", "Connectable",
            "Services", "Heart Rate", "180D", "Battery Service", "180F",
            "Advertisement", "TX power", "-8dB", "Data status", "0", "Flags", "6",
            "Manufacturer data", "0201", "00E0-0000-0080-E126-0A1B", adv.title), AppHost.visibleTexts(adv))
        fun icon(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId
        val services = adv.findViewById<EtnaSectionView>(R.id.adv_services_container).body
        // The service icons follow the advertised order, 0x180D and then 0x180F.
        assertEquals(listOf(R.drawable.ic_heart_rate_24, R.drawable.ic_battery_24),
            (0 until services.childCount).map { icon(services.getChildAt(it), R.id.adv_service_icon) })
        assertEquals(R.drawable.ic_baseline_check_24, icon(adv.window.decorView, R.id.adv_connectivity_status_image))
    }

    @Test
    fun standardPage() {
        // gattService gives each characteristic a 0x2902 configuration descriptor; fe41 starts
        // with the value 0x0100.
        val service = AppHost.gattService("fe40", "fe41" to (PROPERTY_READ or PROPERTY_WRITE), "fe42" to PROPERTY_NOTIFY,
            values = mapOf("fe41" to bytes("0100")))
        // fe43 notifies but has no client configuration descriptor
        service.addCharacteristic(BluetoothGattCharacteristic(AppHost.uuid("fe43"), PROPERTY_NOTIFY, 0))
        val page = openPage<StandardProfileFragment>("FE40", service)
        fun section(id: Int) = page.requireView().findViewById<View>(id)
        fun value(id: Int) = section(id).findViewById<TextView>(R.id.characteristic_value).text.toString()

        val writable = section(R.id.perdet_profile_writeable_section)
        val input = writable.findViewById<EditText>(R.id.characteristic_write_value)
        val send = writable.findViewById<View>(R.id.characteristic_send_button)
        writable.findViewById<View>(R.id.characteristic_action_button).performClick()
        input.setText("0A 0G")
        // "0G" is not hex, so the send button stays disabled.
        assertFalse(send.isEnabled)
        input.setText("0A 0B")
        writable.findViewById<View>(R.id.radio_hex).performClick()
        // Selecting hex leaves the typed text as it is.
        assertEquals("0A 0B", input.text.toString())
        send.performClick()
        // written() returns the last bytes the shadow GATT received, so this waits for the write
        // to pass through the service thread.
        AppHost.await { written()?.contentEquals(bytes("0A0B")) == true }

        // The peripheral's value changes without the app knowing, and only the read button brings
        // "CAFE" to the page, shown in hex.
        service.getCharacteristic(AppHost.uuid("fe41")).value = bytes("CAFE")
        section(R.id.perdet_profile_readable_section).findViewById<View>(R.id.characteristic_action_button).performClick()
        AppHost.await { value(R.id.perdet_profile_readable_section) == "CAFE" }

        // The input is emptied before switching to ASCII, so the switch starts from no text; "Hi"
        // is then sent as its two ASCII bytes.
        input.setText("")
        writable.findViewById<View>(R.id.radio_ascii).performClick()
        input.setText("Hi")
        send.performClick()
        AppHost.await { written()?.contentEquals("Hi".toByteArray()) == true }

        val notifiable = section(R.id.perdet_profile_notifiable_section)
        val switch = notifiable.findViewById<CompoundButton>(R.id.characteristic_switch_button)
        val config = service.getCharacteristic(AppHost.uuid("fe42")).getDescriptor(AppHost.uuid("2902"))
        switch.performClick()
        // Turning the switch on makes the app write ENABLE_NOTIFICATION_VALUE into fe42's 0x2902
        // descriptor; the wait checks both the switch and that descriptor.
        AppHost.await { switch.isChecked && config.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
        AppHost.notify(address, "fe42", bytes("BEEF"))
        // A notification replaces the shown value with the new bytes in hex.
        AppHost.await { value(R.id.perdet_profile_notifiable_section) == "BEEF" }
        switch.performClick()
        AppHost.await { !switch.isChecked && config.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) }
        // Switching fe43 on fails once the request times out: the switch goes back off and the row tells so.
        fun switches(view: View): List<View> = if (view.id == R.id.characteristic_switch_button) listOf(view)
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { switches(group.getChildAt(it)) } } ?: emptyList()
        // The fe43 switch is the last one in the section and is found by walking its views,
        // because findViewById would return fe42's.
        val unconfigured = switches(notifiable).last() as CompoundButton
        unconfigured.performClick()
        // A step of 100 ms lets the 200 rounds of await cover 20 s of clock for the request to
        // time out, where the default 10 ms covers only 2 s.
        AppHost.await(100) { !unconfigured.isChecked && "Operation not available" in AppHost.visibleTexts(page.requireActivity()) }
        // Opening the page again from the same details screen builds its views anew; findViewById
        // takes the section's first switch, fe42's, which comes up off.
        val reopened = choose<StandardProfileFragment>(page.requireActivity(), "FE40")
        assertFalse(reopened.requireView().findViewById<View>(R.id.perdet_profile_notifiable_section)
            .findViewById<CompoundButton>(R.id.characteristic_switch_button).isChecked)
    }

    @Test
    fun heartRatePage() {
        // 2a37 notifies measurements, 2a38 holds the body sensor location 0x01, and 2a39 is the
        // writable control point.
        val page = openPage<HeartRateProfileFragment>("180D", AppHost.gattService("180d", "2a37" to PROPERTY_NOTIFY,
            "2a38" to PROPERTY_READ, "2a39" to PROPERTY_WRITE, values = mapOf("2a38" to bytes("01"))))
        // The location 0x01 is read after the page opens and shown as "Chest".
        AppHost.await { page.text(R.id.position_value) == "Chest" }
        assertEquals("Chest", page.requireView().findViewById<View>(R.id.heart_rate_body_view).contentDescription)

        // 8-bit rate 72, skin contact supported and detected, 1000 kJ spent, RR intervals 768/1024 and 1024/1024 s
        AppHost.notify(address, "2a37", bytes("1E48E80300030004"))
        AppHost.await { page.text(R.id.rr_intervals_value) == "0.75, 1.0" }
        assertEquals("Yes", page.text(R.id.skin_contact_value))
        // 1000 kJ divided by 4.184 is 239.0 kcal, which is charted as 239.
        assertEquals(listOf(239), page.chart(R.id.energy_chart))
        assertEquals("kcal", page.requireView().findViewById<ChartLayout>(R.id.energy_chart).chartValueUnit.text.toString())
        // 16-bit rate 300, skin contact supported but not detected, no energy nor RR intervals
        AppHost.notify(address, "2a37", bytes("052C01"))
        AppHost.await { page.text(R.id.skin_contact_value) == "No" }
        assertEquals("Not supported", page.text(R.id.rr_intervals_value))
        // The rate chart keeps both points, 72 and then 300, while the chart header shows the
        // newest.
        assertEquals(listOf(72, 300), page.chart(R.id.heart_rate_chart))
        assertEquals("300", page.requireView().findViewById<ChartLayout>(R.id.heart_rate_chart).chartValue.text.toString())
    }

    @Test
    fun bloodPressurePage() {
        // 2a35 indicates measurements, 2a36 notifies the intermediate cuff pressure, and 2a49
        // holds the features 0x000B.
        val page = openPage<BloodPressureMeasurementProfileFragment>("1810", AppHost.gattService("1810", "2a35" to PROPERTY_INDICATE,
            "2a36" to PROPERTY_NOTIFY, "2a49" to PROPERTY_READ, values = mapOf("2a49" to bytes("0B00"))))
        // 0x000B sets bits 0, 1 and 3, shown as body movement, cuff fit and pulse rate range; the
        // other three features read false.
        AppHost.await { page.rows(R.id.blood_pressure_measurement_profile_supported_feature_list_panel)["Body movement"] == true }
        assertEquals(mapOf("Body movement" to true, "Cuff fit" to true, "Irregular pulse" to false, "Pulse rate range" to true,
            "Proper measurement position" to false, "Multiple bond" to false),
            page.rows(R.id.blood_pressure_measurement_profile_supported_feature_list_panel))

        // cuff pressure 5.0 kPa; then 16.0/10.7/12.5 kPa at 10:30:15, pulse 72, user 1, body movement, pulse rate exceeded
        AppHost.notify(address, "2a36", bytes("01 32F0 FF07 FF07"))
        // The values are IEEE 11073 SFLOAT: A0F0 is mantissa 160 with exponent -1, which is 16.0;
        // flags 0x1F select kPa and add the time stamp, pulse, user id and status.
        AppHost.notify(address, "2a35", bytes("1F A0F0 6BF0 7DF0 E807 05 11 0A 1E 0F 4800 01 0900"))
        AppHost.await { page.text(R.id.blood_pressure_measurement_systolic_value) == "16.0" }
        assertEquals(listOf("Pressure in kPa", "10.7", "12.5", "72", "10:30:15"), listOf(R.id.blood_pressure_measurement_unit,
            R.id.blood_pressure_measurement_diastolic_value, R.id.blood_pressure_measurement_map_value,
            R.id.blood_pressure_measurement_bpm_value, R.id.blood_pressure_measurement_timestamp_value).map { page.text(it) })
        // Status 0x0009 sets bit 0, body movement, so "No body movement" is false, and its bits
        // 3-4 equal 01, shown as "exceeded"; "Intermediate" 5.0 comes from the 2a36 notification.
        assertEquals(mapOf("Intermediate" to "5.0", "No body movement" to false, "Cuff fit" to true, "Regular pulse" to true,
            "Proper measurement position" to true, "Pulse rate range" to "exceeded"),
            page.rows(R.id.blood_pressure_measurement_profile_measurement_status_list_panel))
        // The user id 0x01 is the only row of other data.
        assertEquals(mapOf("User ID" to "1"), page.rows(R.id.blood_pressure_measurement_profile_other_data_list_panel))
    }

    @Test
    fun thermometerPage() {
        // 2a1d holds the temperature type 0x03, and 2a21 holds the interval 0x0033, which is 51 s.
        val service = AppHost.gattService("1809", "2a1c" to PROPERTY_INDICATE, "2a1d" to PROPERTY_READ, "2a1e" to PROPERTY_NOTIFY,
            "2a21" to (PROPERTY_READ or PROPERTY_WRITE), values = mapOf("2a1d" to bytes("03"), "2a21" to bytes("3300")))
        // the interval may be set from 1 to 101 s
        service.getCharacteristic(AppHost.uuid("2a21")).addDescriptor(BluetoothGattDescriptor(AppHost.uuid("2906"),
            BluetoothGattDescriptor.PERMISSION_READ).apply { value = bytes("01006500") })
        val page = openPage<HealthThermometerMeasurementProfileFragment>("1809", service)
        val seekBar = page.requireView().findViewById<SeekBar>(R.id.health_thermometer_measurement_profile_seek_bar)
        // The seek bar counts from the range minimum of 1, so 51 s puts it at 50.
        AppHost.await { page.rows(R.id.health_thermometer_profile_measurement_interval_panel)["Interval"] == "51 s" }
        assertEquals(50, seekBar.progress)
        // Before any measurement the type row shows 2a1d's value, 0x03, as "Ear".
        assertEquals("Ear", page.rows(R.id.health_thermometer_profile_details_panel)["Type"])

        // 36.5 °C taken in the body at 03:04:05; intermediate readings 37.1 and 36.9 °C
        AppHost.notify(address, "2a1c", bytes("06 6D0100FF E407 01 02 03 04 05 02"))
        // The intermediate readings 0x173 = 371 and 0x171 = 369 with exponent -1 give 37.1 and
        // 36.9, which set the max and the min.
        AppHost.notify(address, "2a1e", bytes("00 730100FF"))
        AppHost.notify(address, "2a1e", bytes("00 710100FF"))
        AppHost.await { page.text(R.id.health_thermometer_measurement_min_value) == "36.9" }
        assertEquals(listOf("36.5", "37.1", "03:04:05"), listOf(R.id.health_thermometer_measurement_current_value,
            R.id.health_thermometer_measurement_max_value, R.id.health_thermometer_measurement_timestamp_value).map { page.text(it) })
        // The type 0x02 carried in the measurement replaces the "Ear" that was read with "Body".
        assertEquals(mapOf("Type" to "Body", "Intermediate" to "36.9"), page.rows(R.id.health_thermometer_profile_details_panel))

        // Progress 20 plus the minimum 1 gives 21 s, which is written little-endian as 15 00.
        seekBar.progress = 20
        assertEquals("21 s", page.rows(R.id.health_thermometer_profile_measurement_interval_panel)["Interval"])
        page.requireView().findViewById<View>(R.id.health_thermometer_measurement_profile_send_button).performClick()
        AppHost.await { written()?.contentEquals(bytes("1500")) == true }
    }

    @Test
    fun thermometerReadOnlyInterval() {
        // Without PROPERTY_WRITE on 2a21 the interval can only be shown, not set.
        val page = openPage<HealthThermometerMeasurementProfileFragment>("1809", AppHost.gattService("1809",
            "2a1c" to PROPERTY_INDICATE, "2a21" to PROPERTY_READ, values = mapOf("2a21" to bytes("3300"))))
        AppHost.await { page.rows(R.id.health_thermometer_profile_measurement_interval_panel)["Interval"] == "51 s" }
        assertFalse(page.requireView().findViewById<View>(R.id.health_thermometer_measurement_seek_bar_container).isShown)
    }

    @Test
    fun glucosePage() {
        // 2a18 notifies measurements, 2a34 notifies their context, 2a51 holds the features 0x0201,
        // and 2a52 takes writes and indications.
        val page = openPage<GlucoseProfileFragment>("1808", AppHost.gattService("1808", "2a18" to PROPERTY_NOTIFY,
            "2a34" to PROPERTY_NOTIFY, "2a51" to PROPERTY_READ, "2a52" to (PROPERTY_WRITE or PROPERTY_INDICATE),
            values = mapOf("2a51" to bytes("0102"))))
        AppHost.await { page.rows(R.id.glucose_supported_feature_panel)["Battery level"] == true }
        assertEquals(true, page.rows(R.id.glucose_supported_feature_panel)["Time status"])

        // record 7: 95 mg/dL of capillary whole blood from an alternate site at 03:04:05 + 10 min, result too high;
        // its context: after meal, 300 s of exercise at 16 %, rapid acting insulin, HbA1c 7.2 %
        AppHost.notify(address, "2a18", bytes("0B 0700 E40701020304 05 0A00 5FB0 21 2000"))
        AppHost.notify(address, "2a34", bytes("5E 0700 02 FF 2C01 10 01 50F0 48F0"))
        // HbA1c is the last field of the context, so waiting on it means both notifications have
        // reached the page.
        AppHost.await { page.text(R.id.glucose_hba1c_value) == "7.20" }
        // Carbohydrate stays "--" because this first context carries none.
        assertEquals(listOf("95.00", "mg/dL", "03:14", "--"), listOf(R.id.glucose_concentration_value, R.id.glucose_concentration_unit,
            R.id.glucose_last_measurement_time_value, R.id.glucose_carbohydrate_value).map { page.text(it) })
        assertEquals(mapOf("Location" to "Alternate site", "Type" to "Capillary whole blood", "Sequence number" to "7"),
            page.rows(R.id.glucose_measurement_context_panel))
        assertEquals("Too high", page.rows(R.id.glucose_sensor_status_panel)["Measurement result"])
        assertEquals(listOf("After meal", "300 s", "Rapid acting insulin"), page.rows(R.id.glucose_context_panel)
            .let { listOf(it["Meal"], it["Exercise duration"], it["Medication"]) })
        // the next context carries 0.045 kg of carbohydrate
        AppHost.notify(address, "2a34", bytes("01 0700 01 2D D0"))
        // The SFLOAT D02D is 45 with exponent -3, which is 0.045, shown with two decimals as 0.05.
        AppHost.await { page.text(R.id.glucose_carbohydrate_value) == "0.05" }
        assertTrue("Carbohydrate (kg)" in AppHost.visibleTexts(page.requireActivity()))
    }

    @Test
    fun batteryPage() {
        // No initial value is set on 2a19, so the page changes only when the notification arrives.
        val page = openPage<BatteryLevelProfileFragment>("180F", AppHost.gattService("180f", "2a19" to (PROPERTY_READ or PROPERTY_NOTIFY)))
        val bar = page.requireView().findViewById<CircularProgressBar>(R.id.battery_level_progress_bar)
        AppHost.notify(address, "2a19", bytes("2A"))
        // 0x2A is 42, which shows as "42%" and as bar progress 42.
        AppHost.await { page.text(R.id.battery_level_percentage) == "42%" && bar.progress == 42f }
        // At 42 the bar is drawn in etna_green.
        assertEquals(page.requireContext().getColor(R.color.etna_green), bar.progressBarColor)
    }

    @Test
    fun deviceInformationPage() {
        val texts = mapOf("2a29" to "STMicroelectronics", "2a24" to "WB55", "2a25" to "0042", "2a26" to "1.2", "2a27" to "C", "2a28" to "3.4")
        // 2a23 is the system ID and 2a50 the PnP ID, both binary; the other characteristics are
        // UTF-8 strings.
        val values = texts.mapValues { it.value.toByteArray() } + mapOf("2a23" to bytes("0100000000 E18000"), "2a50" to bytes("01 3000 3412 0001"))
        val page = openPage<DeviceInformationFragment>("180A",
            AppHost.gattService("180a", *values.keys.map { it to PROPERTY_READ }.toTypedArray(), values = values))
        // Vendor source 0x01 and vendor id 0x0030 show as the company name with the id in hex,
        // "(30)".
        AppHost.await { page.rows(R.id.dev_info_manufacturer_list_panel)["Vendor"] == "STMicroelectronics - (30)" }
        // The fields are little-endian: product id 3412 is 0x1234 = 4660 and version 0001 is
        // 0x0100 = 256, while the system ID's first five bytes give manufacturer 1 and its last
        // three, E18000, give 0x0080E1 = 32993.
        assertEquals(mapOf("Manufacturer name" to "STMicroelectronics", "Vendor" to "STMicroelectronics - (30)", "Product ID" to "4660",
            "Vendor ID source" to "1", "Product version" to "256", "Manufacturer" to "1", "Organization" to "32993"),
            page.rows(R.id.dev_info_manufacturer_list_panel))
        assertEquals(mapOf("Firmware revision" to "1.2", "Hardware revision" to "C", "Software revision" to "3.4", "Serial number" to "0042",
            "Model number" to "WB55"), page.rows(R.id.dev_info_device_list_panel))
    }

    @Test
    fun alertPages() {
        // Both services carry the alert level 2a06: the immediate alert one only takes writes
        // without response, and the link loss one can be read and starts at 0x01.
        val immediate = openPage<ImmediateAlertFragment>("1802", AppHost.gattService("1802", "2a06" to PROPERTY_WRITE_NO_RESPONSE),
            AppHost.gattService("1803", "2a06" to (PROPERTY_READ or PROPERTY_WRITE), values = mapOf("2a06" to bytes("01"))))
        // Picks the level's radio button, then presses send.
        fun Fragment.send(level: Int) {
            requireView().findViewById<View>(level).performClick()
            requireView().findViewById<View>(R.id.send_alert_button).performClick()
        }
        immediate.send(R.id.high_alert)
        AppHost.await { immediate.text(R.id.alert_message) == "Last sent value: High alert" }
        // A high alert is written as 0x02.
        assertArrayEquals(bytes("02"), written())

        // The link loss page opens from the same details screen, so the connection and written()
        // stay the same.
        val linkLoss = choose<LinkLossFragment>(immediate.requireActivity(), "1803")
        // The current level 0x01 is read and shown as "Mild alert".
        AppHost.await { linkLoss.text(R.id.alert_message) == "Current value: Mild alert" }
        linkLoss.send(R.id.no_alter)
        // The no_alter button writes 0x00, and the message then shows the new value.
        AppHost.await { written()?.contentEquals(bytes("00")) == true && linkLoss.text(R.id.alert_message) == "Current value: No alert" }
    }

    @Test
    @Config(shadows = [BusyAfterWrites::class])
    fun bandwidthPage() {
        // fe81 notifies downloaded data, fe82 takes uploaded packets, and fe83 notifies the rate
        // the peripheral measured.
        val page = openPage<BandwidthProfileFragment>("FE80",
            AppHost.gattService("fe80", "fe81" to PROPERTY_NOTIFY, "fe82" to PROPERTY_WRITE, "fe83" to PROPERTY_NOTIFY))
        val fragments = page.requireActivity().supportFragmentManager.fragments
        // Returns the header's max value and unit, the last packet size, and the chart's current
        // value and unit; the two unit texts differ by a space.
        fun Fragment.rates() = listOf(R.id.ph1_max_value, R.id.ph1_max_unit, R.id.ph1_last_packet_size_value).map { text(it) } +
            requireView().findViewById<ChartLayout>(R.id.bandwidth_chart).let { listOf(it.chartValue.text, it.chartValueUnit.text) }

        val download = fragments.filterIsInstance<DownloadBandwidthDataFragment>().single()
        // Three 20-byte packets give a last packet size of 20.00.
        repeat(3) { AppHost.notify(address, "fe81", ByteArray(20)) }
        AppHost.await { download.chart(R.id.bandwidth_chart).any { it > 0 } }
        // The expected rate is built from the charted maximum with the app's own
        // ValueRepresentation, so the test does not depend on how fast the clock ran.
        val rate = ValueRepresentation(page.requireContext(), download.chart(R.id.bandwidth_chart).max().toLong())
        assertEquals(listOf(rate.valueString, "${rate.unit} /s", "20.00", rate.valueString, "${rate.unit}/s"), download.rates())

        page.requireView().findViewById<View>(R.id.bandwidth_upload).performClick()
        AppHost.await { fragments.any { it is UploadBandwidthDataFragment && it.isResumed } }
        val upload = fragments.filterIsInstance<UploadBandwidthDataFragment>().single()
        // Set just before the upload starts, so the first three upload writes are taken and every
        // later one is refused.
        BusyAfterWrites.credit = 3
        upload.requireView().findViewById<View>(R.id.switch_button).performClick()
        // Each upload packet is 248 bytes.
        AppHost.await { written()?.size == 248 && upload.text(R.id.ph1_last_packet_size_value) == "248.00" }
        // the third packet (id 0x40) was the last the peripheral took: its id, then the counter words 0, 1, ...
        assertArrayEquals(bytes("00000040 00000000 00000001"), written()!!.copyOf(12))
        // the peripheral reports the 2048 B/s it received
        AppHost.notify(address, "fe83", bytes("00080000"))
        // The chart now shows only the reported 2048 B/s.
        AppHost.await { upload.chart(R.id.bandwidth_chart) == listOf(2048) }
        // 2048 B/s is 2.048 kB/s, shown rounded as 2.05 kB.
        assertEquals(listOf("2.05", "kB /s", "248.00", "2.05", "kB/s"), upload.rates())
    }
}

/** A peripheral whose write buffer takes [credit] more packets, then stays busy: the app's upload stops there. */
@Implements(BluetoothGatt::class)
class BusyAfterWrites : ShadowBluetoothGatt() {
    /**
     * credit-- compares the old value: with credit 3, calls one to three reach the shadow and
     * record their bytes, and from the fourth call on it returns false without recording, so
     * written() keeps the third packet.
     */
    @Implementation(minSdk = 26)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic) = credit-- > 0 && super.writeCharacteristic(characteristic)

    companion object {
        // Int.MAX_VALUE lets every write through; the value sits in the companion so a test can
        // set it for whichever shadow instance the GATT gets.
        @Volatile var credit = Int.MAX_VALUE
    }
}
