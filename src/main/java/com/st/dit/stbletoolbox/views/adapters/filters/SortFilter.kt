/*
 * Returns a new list ordered by the comparator without removing anything, so it can be combined
 * with other filters.
 */
package com.st.dit.stbletoolbox.views.adapters.filters

import com.st.dit.etnablemodule.entities.Peripheral

class SortFilter(private val comparator: Comparator<Peripheral>): PeripheralFilter(){
    override fun filter(peripherals: List<Peripheral>): List<Peripheral> {
        return peripherals.sortedWith(comparator)
    }
}
