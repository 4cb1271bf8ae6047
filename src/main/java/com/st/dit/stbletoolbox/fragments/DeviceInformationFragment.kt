/*
 * Shows the Device Information profile of one peripheral's service in two panels: manufacturer
 * data and device revision data. Views are bound in onViewCreated. onResume subscribes to
 * single-characteristic updates for this peripheral and service, then enables characteristics.
 * Each update redraws both panels from the profile, and onPause drops the subscription. Any null
 * field is shown as "N/A", and a panel is left untouched when the service has no
 * DeviceInfoProfile.
 */
package com.st.dit.stbletoolbox.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import com.st.dit.etnablemodule.profiles.deviceinfo.DeviceInfoProfile
import com.st.dit.etnablemodule.services.PublishTopics
import com.st.dit.etnamodule.views.EtnaDataListPanelView
import com.st.dit.etnamodule.views.EtnaSectionView
import com.st.dit.stbletoolbox.R
import java.util.UUID

class DeviceInformationFragment(
        peripheralMacAddress: String,
        serviceId: String,
        onExpand: (isExpanded: Boolean) -> Unit
) : CommonProfileFragment(
        peripheralMacAddress, serviceId, onExpand
) {
    private lateinit var manufacturerSection: EtnaSectionView
    private lateinit var deviceSection: EtnaSectionView
    private lateinit var manufacturerDataList: EtnaDataListPanelView
    private lateinit var deviceDataList: EtnaDataListPanelView
    /**
     * Set in onResume and read in onPause. It is not cleared after unsubscribing, so the next
     * onResume simply overwrites it.
     */
    private var characteristicUpdateSubscriptionIdentifier: UUID? = null
    private val logTag = DeviceInformationFragment::class.simpleName
    private val dataListDefaultValue = "N/A"

    /**
     * Computed on every access, so it is null when service is null or its profile is of another
     * type. The update methods check it once and then dereference it with !! on each read.
     */
    private val deviceInformationProfile: DeviceInfoProfile?
        get() = service?.profile as? DeviceInfoProfile

    /**
     * The lateinit views must be bound here before updateUI can run. The update callbacks are only
     * registered later, in onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        manufacturerSection =
                rootView.findViewById(R.id.dev_info_manufacturer_section)
        deviceSection =
                rootView.findViewById(R.id.dev_info_device_section)
        manufacturerDataList =
                rootView.findViewById(R.id.dev_info_manufacturer_list_panel)
        deviceDataList =
                rootView.findViewById(R.id.dev_info_device_list_panel)
    }

    override fun getLayoutResource(): Int
        = R.layout.device_information_profile_fragment_layout

    override fun onResume() {
        super.onResume()
        // Refresh both sections whenever a characteristic of this service is updated
        characteristicUpdateSubscriptionIdentifier = publisher.subscribe(
                PublishTopics.singleCharacteristicUpdated(peripheralMacAddress, serviceId)
        ) { _, _ -> updateUI() }
        // Subscribing before enabling lets the updates that follow enabling reach updateUI.
        enableCharacteristics()
    }

    override fun onPause() {
        super.onPause()
        // This is null only if onResume has never stored a subscription id.
        characteristicUpdateSubscriptionIdentifier?.let {
            publisher.unsubscribe(it)
        }
    }

    /**
     * Redraws from the profile's current values, because the subscription ignores both arguments
     * of the update event.
     */
    private fun updateUI() {
        updateManufacturerSection()
        updateDeviceSection()
    }

    private fun updateManufacturerSection() {
        if (deviceInformationProfile == null) {
            Log.w(logTag, "updateManufacturerSection profile is null")
            return
        }
        manufacturerSection.visibility = View.VISIBLE
        // Every row falls back to dataListDefaultValue, so all seven rows are always passed. pnpID
        // and systemID may each be null on their own, which turns only their rows into "N/A".
        manufacturerDataList.addRows(mutableMapOf(
                getString(R.string.manufacturer_name) to (deviceInformationProfile!!.manufacturerName
                        ?: dataListDefaultValue),
                getString(R.string.vendor) to (vendor ?: dataListDefaultValue),
                getString(R.string.product_id) to (deviceInformationProfile!!.pnpID?.productId
                        ?: dataListDefaultValue),
                getString(R.string.vendor_id_source) to (deviceInformationProfile!!.pnpID?.vendorIdSource
                        ?: dataListDefaultValue),
                getString(R.string.product_version) to (deviceInformationProfile!!.pnpID?.productVersion
                        ?: dataListDefaultValue),
                getString(R.string.manufacturer) to (deviceInformationProfile!!.systemID?.manufacturer
                        ?: dataListDefaultValue),
                getString(R.string.organization) to (deviceInformationProfile!!.systemID?.organization
                        ?: dataListDefaultValue)))
    }

    private fun updateDeviceSection() {
        if (deviceInformationProfile == null) {
            Log.w(logTag, "updateDeviceSection profile is null")
            return
        }
        deviceSection.visibility = View.VISIBLE
        deviceDataList.addRows(mutableMapOf(
                getString(R.string.firmware_revision) to (deviceInformationProfile!!.firmwareRevision
                        ?: dataListDefaultValue),
                getString(R.string.hardware_revision) to (deviceInformationProfile!!.hardwareRevision
                        ?: dataListDefaultValue),
                getString(R.string.software_revision) to (deviceInformationProfile!!.softwareRevision
                        ?: dataListDefaultValue),
                getString(R.string.serial_no) to (deviceInformationProfile!!.serialNumber
                        ?: dataListDefaultValue),
                getString(R.string.model_number) to (deviceInformationProfile!!.modelNumber
                        ?: dataListDefaultValue)))
    }

    /**
     * This is null when the profile or pnpID is missing. For example, vendorName "Name" with
     * vendorId 10 gives "Name - (0A)", while a null vendorName gives just the vendorId's own
     * toString.
     */
    private val vendor: String?
        get() = deviceInformationProfile?.pnpID?.run {
            if (this.vendorName == null) this.vendorId.toString()
            else String.format("%s - (%02X)", this.vendorName!!, this.vendorId)
        }
}
