package com.st.dit.stbletoolbox.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.st.dit.etnablemodule.entities.AdvertisementManufacturerData
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnamodule.extensions.hexEncodedString
import com.st.dit.etnamodule.views.EtnaIconView
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.common.ApplicationStore
import com.st.dit.stbletoolbox.extensions.timeAgoSinceDate
import com.st.dit.stbletoolbox.services.BluetoothServiceFactory
import java.util.UUID

/**
 * Activity to display advertisement data.
 */
class AdvertisementActivity : BLEActivity() {

    private val logTag = AdvertisementActivity::class.simpleName

    private val mtHandler = Handler()

    /**
     * View to display the peripheral's icon.
     */
    private lateinit var peripheralIconView: EtnaIconView

    /**
     * View to display the peripheral's name.
     */
    private lateinit var peripheralName: AppCompatTextView

    /**
     * View to display the peripheral's mac address.
     */
    private lateinit var peripheralAddressView: AppCompatTextView

    /**
     * View to display the peripheral's manufacturer name.
     */
    private lateinit var manufacturer: AppCompatTextView

    /**
     * View to display the RSSI when receive the last advertisement message.
     */
    private lateinit var rssi: AppCompatTextView

    /**
     * View to display the last update.
     */
    private lateinit var lastUpdated: AppCompatTextView

    /**
     * View to display the services advertised by the peripheral.
     */
    private lateinit var serviceContainer: EtnaSectionView

    /**
     * View to display the advertisement data.
     */
    private lateinit var advertisementContainer: EtnaSectionView

    /**
     * View to display the connectivity status.
     */
    private lateinit var connectivityIcon: AppCompatImageView

    /**
     * Id used to identify the peripheral update subscription.
     */
    private lateinit var peripheralUpdateSubscription: UUID

    /**
     * Address of the peripheral.
     */
    private lateinit var peripheralAddress: String

    /**
     * Reference to Application Store.
     */
    private val applicationStore: ApplicationStore
        get() =
            BLEApplication.instance.applicationStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.advertisement_activity_layout)

        // The activity must be started with PERIPHERAL_MAC_KEY set; a missing extra throws here.
        peripheralAddress = intent.getStringExtra(PERIPHERAL_MAC_KEY)!!

        peripheralIconView = findViewById(R.id.adv_peripheral_icon)
        peripheralName = findViewById(R.id.adv_peripheral_name)
        peripheralAddressView = findViewById(R.id.adv_peripheral_address)
        manufacturer = findViewById(R.id.adv_peripheral_manufacturer)
        rssi = findViewById(R.id.adv_rssi_value)
        lastUpdated = findViewById(R.id.adv_last_update_value)
        serviceContainer = findViewById(R.id.adv_services_container)
        advertisementContainer = findViewById(R.id.adv_advertisement_container)
        connectivityIcon = findViewById(R.id.adv_connectivity_status_image)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, BluetoothServiceFactory.create())
        // The activity itself is passed as the connection callback.
        bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Draws the current store state right away instead of waiting for the next discovery
        // event.
        updateUI()
        // A fresh subscription is made on every resume and released in onPause, so only one is
        // active while the activity is in the foreground. onPause always follows onResume, so the
        // lateinit id is set by the time it is read.
        peripheralUpdateSubscription = publisher.subscribe("/ble/discovered") { _, _ ->
            updateUI()
        }
    }

    override fun onPause() {
        super.onPause()
        publisher.unsubscribe(peripheralUpdateSubscription)
        publisher.clean()
    }

    /**
     * Update the view to display the available data.
     */
    private fun updateUI() {
        val peripheral = applicationStore.getPeripheralByAddress(peripheralAddress)
        // If the peripheral is not in the store, the views keep whatever they showed before.
        if (peripheral == null) {
            Log.w(logTag, "Peripheral with macAddress $peripheralAddress not available into store.")
            return
        }

        peripheralIconView.setImageSrc(peripheral.logo)
        peripheralName.text = peripheral.name ?: getString(R.string.unknown)
        peripheralAddressView.text = peripheral.macAddress
        manufacturer.text =
            peripheral.manufacturers.takeIf { it.isNotEmpty() }?.map { it.name }?.first()
                ?: getString(R.string.unknown)
        // The RSSI value is printed as is, e.g. -67 becomes "-67dB".
        rssi.text = "%ddB".format(peripheral.rssi.value)
        lastUpdated.text = peripheral.lastUpdate.timeAgoSinceDate

        if (peripheral.status.isConnectable) {
            connectivityIcon.setImageResource(R.drawable.ic_baseline_check_24)
            connectivityIcon.setColorFilter(ContextCompat.getColor(this, R.color.etna_green))
        } else {
            connectivityIcon.setImageResource(R.drawable.ic_baseline_clear_24)
            connectivityIcon.setColorFilter(ContextCompat.getColor(this, R.color.etna_red))
        }

        updateServices(peripheral)
        updateAdvertisement(peripheral)
    }

    /**
     * Update the advertised service view using the data available into the peripheral.
     *
     * @param peripheral The peripheral containing the data.
     */
    private fun updateServices(peripheral: Peripheral) {

        /**
         * Remove all views.
         */
        serviceContainer.body.removeAllViews()
        // The container was cleared first, so repeated updates rebuild the list instead of
        // appending duplicate rows.
        peripheral.services.forEach { service ->
            val serviceView =
                layoutInflater.inflate(
                    R.layout.adv_service_row_layout,
                    serviceContainer.body,
                    false
                )
            val icon = serviceView.findViewById<AppCompatImageView>(R.id.adv_service_icon)
            val name = serviceView.findViewById<AppCompatTextView>(R.id.adv_service_name)
            val id = serviceView.findViewById<AppCompatTextView>(R.id.adv_service_id)

            service.logo?.let {
                icon.visibility = View.VISIBLE
                icon.setImageResource(it)
            } ?: run { icon.visibility = View.INVISIBLE }

            name.text = service.name ?: getString(R.string.unknown)
            id.text = service.shortId
            serviceContainer.body.addView(serviceView)
        }
    }

    /**
     * Update the advertisement view using the data available into the peripheral.
     *
     * @param peripheral The peripheral containing the data.
     */
    private fun updateAdvertisement(peripheral: Peripheral) {

        /**
         * Remove all views.
         */
        advertisementContainer.body.removeAllViews()

        // With no advertisement data, the section stays empty after the clear above.
        val advertisementData = peripheral.advertisementData ?: return

        // Int.MIN_VALUE marks a transmit power that was not reported, so the row is omitted rather
        // than showing that number.
        if (advertisementData.txPowerLevel != Int.MIN_VALUE) {
            advertisementContainer.body.addView(
                createAdvertisementRow(
                    R.string.adv_tx_power,
                    "%ddB".format(advertisementData.txPowerLevel)
                )
            )
        }

        // The interval is multiplied as a Double, so the result keeps its fractional part.
        if (advertisementData.timerInterval != 0) {
            advertisementContainer.body.addView(
                createAdvertisementRow(
                    R.string.adv_transmission_interval,
                    "%.2fms".format(advertisementData.timerInterval * 1.25)
                )
            )
        }

        // Int.MIN_VALUE marks a data status that was not reported, so no row is shown.
        if (advertisementData.dataStatus != Int.MIN_VALUE) {
            advertisementContainer.body.addView(
                createAdvertisementRow(
                    R.string.adv_data_status,
                    "%d".format(advertisementData.dataStatus)
                )
            )
        }

        // -1 marks flags that were not reported.
        if (advertisementData.advFlags != -1) {
            advertisementContainer.body.addView(
                createAdvertisementRow(
                    R.string.adv_flags,
                    "%d".format(advertisementData.advFlags)
                )
            )
        }

        // A null or empty list skips the whole manufacturer section, so no empty header is added.
        advertisementData.manufacturerData?.takeIf { it.isNotEmpty() }?.let { data ->
            val manufacturerDataView =
                layoutInflater.inflate(
                    R.layout.adv_manufacturer_data_layout,
                    advertisementContainer.body,
                    false
                )
            val dataContainer =
                manufacturerDataView.findViewById<ViewGroup>(R.id.adv_manufacturer_data_body)

            // Entries without data are dropped here. This is what makes the non-null assertion in
            // createManufacturerDataRow hold, since this is its only caller.
            data.filter { it.data != null }
                .forEach {
                    dataContainer.addView(createManufacturerDataRow(dataContainer, it))
                }

            advertisementContainer.body.addView(manufacturerDataView)
        }
    }

    /**
     * Create a standard advertisement data row containing a key and a value.
     *
     * @param keyResource Key of the row.
     * @param value Value of the row.
     *
     * @return A view object.
     */
    private fun createAdvertisementRow(keyResource: Int, value: String): View {
        val row =
            layoutInflater.inflate(
                R.layout.adv_advertisement_row_layout,
                advertisementContainer.body,
                false
            )

        val key = row.findViewById<AppCompatTextView>(R.id.adv_advertisement_key)
        val valueView = row.findViewById<AppCompatTextView>(R.id.adv_advertisement_value)

        key.text = getString(keyResource)
        valueView.text = value
        return row
    }

    /**
     * Create a view containing the manufacturer data.
     *
     * @param parentView Parent view.
     * @param manufacturerData Manufacturer data.
     *
     * @return A view containing the manufacturer data.
     */
    private fun createManufacturerDataRow(
        parentView: ViewGroup,
        manufacturerData: AdvertisementManufacturerData
    ): View {
        val row =
            layoutInflater.inflate(
                R.layout.adv_manufacturer_row_data_layout,
                parentView,
                false
            )

        val id = row.findViewById<AppCompatTextView>(R.id.adv_manufacturer_data_id)
        val value = row.findViewById<AppCompatTextView>(R.id.adv_manufacturer_data_value)

        id.text = manufacturerData.id
        // Data is non-null because entries with null data are filtered out before this method is
        // called.
        value.text = manufacturerData.data!!.hexEncodedString()
        return row
    }

    /**
     * Manage the Bluetooth stack ready state.
     * In this activity this is not used, so the method is empty.
     */
    override fun onBleReady() {}

    /**
     * Manage the Bluetooth stack stop state.
     * In this activity this is not used, so the method is empty.
     */
    override fun onBleDismissed() {}

    companion object {

        /**
         * Key used to pass the peripheral's address trough intent.
         */
        const val PERIPHERAL_MAC_KEY = "PERIPHERAL_MAC_ADDRESS"
    }
}
