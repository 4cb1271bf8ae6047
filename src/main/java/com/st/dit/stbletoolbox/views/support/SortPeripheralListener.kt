/*
 * Turns a checked sort button's id into a peripheral comparator, or null for no sorting, and hands
 * it to the callback. Both Material toggle groups and themed buttons feed the same map.
 */
package com.st.dit.stbletoolbox.views.support

import android.content.Context
import com.google.android.material.button.MaterialButtonToggleGroup
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.stbletoolbox.R
import nl.bryanderidder.themedtogglebuttongroup.ThemedButton

class SortPeripheralListener(
        private val context: Context,
        val callback: (Comparator<Peripheral>?) -> Unit
) : MaterialButtonToggleGroup.OnButtonCheckedListener {

    /**
     * Uncheck events are ignored, so only the newly selected button drives sorting; an id missing
     * from the map also yields null.
     */
    override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
        if (isChecked)
            callback(comparatorMap[checkedId])
    }

    fun onButtonChecked(button: ThemedButton) {
        callback(comparatorMap[button.id])
    }

    /**
     * RSSI is negated so the strongest signal sorts first, e.g. -40 before -80; names compare
     * lowercased.
     */
    private val comparatorMap: HashMap<Int, Comparator<Peripheral>?> = hashMapOf(
            R.id.sort_peripheral_none to null,
            R.id.sort_peripheral_rssi to compareBy { -it.rssi.value },
            R.id.sort_peripheral_name to compareBy { it.displayName.toLowerCase() },
            R.id.sort_peripheral_manufacturer to Comparator { o, o1 ->
                val manufacturerName = o.manufacturers.firstOrNull { it.name != null }?.name?.toUpperCase() ?: context.getString(R.string.unknown)
                // Each side uses its first manufacturer that has a name, uppercased; otherwise it
                // uses the "unknown" string, so unnamed peripherals group together.
                val otherManufacturerName = o1.manufacturers.firstOrNull { it.name != null }?.name?.toUpperCase() ?: context.getString(R.string.unknown)
                return@Comparator compareValues(manufacturerName, otherManufacturerName)
            }
    )
}
