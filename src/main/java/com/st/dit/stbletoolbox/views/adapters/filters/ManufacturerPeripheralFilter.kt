/*
 * Keeps peripherals for which at least one manufacturer name contains queryString, ignoring case;
 * an empty query returns the list unchanged, and peripherals with no manufacturers never match a
 * non-empty query.
 */
package com.st.dit.stbletoolbox.views.adapters.filters

import android.content.Context
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.stbletoolbox.R

class ManufacturerPeripheralFilter(private val context: Context, var queryString: String): PeripheralFilter(){
    override fun filter(peripherals: List<Peripheral>): List<Peripheral> {
        return if(queryString.isNotEmpty()) {
            peripherals.filter {
                it.manufacturers.any {manufacturer ->
                    val manufacturerName = manufacturer.name?.toLowerCase() ?:context.getString(R.string.unknown).toLowerCase()

                    manufacturerName.contains(queryString.toLowerCase())
                }
            }
        } else {
            peripherals
        }
    }
}
