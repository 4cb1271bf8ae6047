/*
 * Defines the filter contract and ways to combine filters. The and combinator runs the second
 * filter on what the first kept. The or combinator merges both results, removing repeated MAC
 * addresses. TRUE returns its input, so it can start a chain built with and.
 */
package com.st.dit.stbletoolbox.views.adapters.filters

import com.st.dit.etnablemodule.entities.Peripheral

/**
 * Class for filter the peripheral list
 */
abstract class PeripheralFilter {
    //abstract filter method
    abstract fun filter(peripherals: List<Peripheral>): List<Peripheral>

    // or between two filters, peripherals with the same mac address (ignoring case) are added once
    infix fun or(peripheralFilter: PeripheralFilter):PeripheralFilter{
        return object: PeripheralFilter(){
            override fun filter(peripherals: List<Peripheral>): List<Peripheral> {
                val orPeripheralList = ArrayList<Peripheral>()
                // The argument filter's results come first, then this filter's extra peripherals
                // follow in their own order.
                orPeripheralList.addAll(peripheralFilter.filter(peripherals))
                for (px in this@PeripheralFilter.filter(peripherals)) {
                    // A peripheral is skipped if its MAC address matches, ignoring case, any
                    // address already collected.
                    if (orPeripheralList.none { py ->
                        px.macAddress.equals(py.macAddress, true)
                    }) {
                        orPeripheralList.add(px)
                    }
                }
                return orPeripheralList
            }

        }
    }

    // and between two filters
    infix fun and(peripheralFilter: PeripheralFilter):PeripheralFilter{
        return object: PeripheralFilter(){
            override fun filter(peripherals: List<Peripheral>): List<Peripheral> {
                // The argument filter sees only this filter's output, so a SortFilter placed last
                // orders the final result.
                val andPeripheralList = this@PeripheralFilter.filter(peripherals)
                return peripheralFilter.filter(andPeripheralList)
            }
        }
    }

    companion object {
        //true filter
        val TRUE = object : PeripheralFilter(){
            override fun filter(peripherals: List<Peripheral>) = peripherals
        }
    }
}
