/*
 * Holds one process-wide set of lookup helpers built from five raw JSON resources. Callers fetch
 * instance, call initialize with a Context once, then read the helpers. The BLE company and USB
 * vendor tables share CompaniesMap as their type.
 */
package com.st.dit.etnablemodule.utils

import android.content.Context
import com.st.dit.etnablemodule.R

class MapUtilsFactory private constructor() {
    /**
     * Nullable, unlike the lateinit fields below, which throw if read before initialize runs.
     */
    var manufacturerMapUtils: MapUtils<String, MapTypes.ManufacturerForMap>? = null
    lateinit var serviceMapUtils: MapUtils<String, MapTypes.ServiceForMap>
    lateinit var characteristicMapUtils: MapUtils<String, MapTypes.CharacteristicForMap>
    lateinit var bleCompaniesMapUtils: MapUtils<String, MapTypes.CompanyForMap>
    lateinit var usbVendorsMapUtils: MapUtils<String, MapTypes.CompanyForMap>

    /**
     * Assigns fields in order, so a load failure leaves every later field unset. Calling again
     * rebuilds all five.
     */
    fun initialize(context: Context) {
        manufacturerMapUtils =
            MapUtils(
                JSonMapLoader(context, R.raw.manufacturers)
                    .load(MapTypes.ManufacturerMap::class.java)
            )

        serviceMapUtils =
            MapUtils(
                JSonMapLoader(context, R.raw.gatt_services)
                    .load(MapTypes.ServiceMap::class.java)
            )

        characteristicMapUtils =
            MapUtils(
                JSonMapLoader(context, R.raw.gatt_characteristics)
                    .load(MapTypes.CharacteristicsMap::class.java)
            )

        bleCompaniesMapUtils =
            MapUtils(
                JSonMapLoader(context, R.raw.ble_company_ids)
                    .load(MapTypes.CompaniesMap::class.java)
            )

        usbVendorsMapUtils =
            MapUtils(
                JSonMapLoader(context, R.raw.usb_vendor_ids)
                    .load(MapTypes.CompaniesMap::class.java)
            )
    }

    companion object {
        /**
         * Lazy delegate over the holder object; both defer construction until first access.
         */
        val instance: MapUtilsFactory by lazy { HOLDER.INSTANCE }
    }

    private object HOLDER {
        val INSTANCE = MapUtilsFactory()
    }

}
