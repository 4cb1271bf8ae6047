/*
 * Keeps peripherals whose name contains queryString, ignoring case; an empty query returns the
 * list unchanged.
 */
package com.st.dit.stbletoolbox.views.adapters.filters

import com.st.dit.etnablemodule.entities.Peripheral

class NamePeripheralFilter(var queryString: String): PeripheralFilter(){
    override fun filter(peripherals: List<Peripheral>): List<Peripheral> {
        return if(queryString.isNotEmpty()){
            peripherals.filter {
                // When the name is null, the MAC address is searched instead.
                it.name?.toLowerCase()?.contains(queryString.toLowerCase()) ?: it.macAddress.toLowerCase().contains(queryString.toLowerCase())
            }
        }else {
            peripherals
        }
    }
}
