/*
 * Keeps only peripherals whose MAC address contains macAddress as a substring, ignoring case; an
 * empty macAddress returns the list unchanged.
 */
package com.st.dit.stbletoolbox.views.adapters.filters

import com.st.dit.etnablemodule.entities.Peripheral

class MacAddressPeripheralFilter(var macAddress: String): PeripheralFilter(){
    override fun filter(peripherals: List<Peripheral>): List<Peripheral> {
        return if(macAddress.isNotEmpty()){
            peripherals.filter {
                it.macAddress.toLowerCase().contains(macAddress.toLowerCase())
            }
        }else {
            peripherals
        }
    }
}
