/*
 * Scales a byte count into bytes, kilo or mega units using decimal thresholds and formats it with
 * two decimals. For example, 1,536,000 becomes 1.54 with the mega and bytes strings joined as its
 * unit.
 */
package com.st.dit.stbletoolbox.fragments.bandwidth

import android.content.Context
import com.st.dit.stbletoolbox.R

data class ValueRepresentation(private val context: Context, private val originalValue: Long){
    val value: Float
    val unit: String

    init {
        when {
            // The thresholds are powers of ten, so 999 stays in bytes and 1,000 shows as 1.00
            // kilo.
            originalValue >= 1_000_000 -> {
                unit = context.getString(R.string.mega) + context.getString(R.string.bytes)
                value = originalValue.toFloat() / 1_000_000f
            }

            originalValue >= 1_000 -> {
                unit = context.getString(R.string.kilo) + context.getString(R.string.bytes)
                value = originalValue.toFloat() / 1_000f
            }

            else -> {
                unit = context.getString(R.string.bytes)
                value = originalValue.toFloat()
            }
        }
    }

    val valueString: String
        get() = String.format("%.2f", value)
    /**
     * A null trail leaves the unit followed by a trailing space.
     */
    fun getUnitString(trail: String? = null): String = String.format("%s %s", unit, trail ?: "")

    override fun toString(): String =  String.format("%.2f %s", value, unit)
}
