/*
 * Splits a Float into an integer mantissa and a base-ten exponent that fit the given ranges,
 * returned as a FloatComponents pair for Float11073.
 */
package com.st.dit.etnablemodule.utils

import android.util.Range
import kotlin.math.ceil
import kotlin.math.floor

class FloatUtils {
    companion object {
        fun getComponents(
            value: Float,
            mantissaRange: Range<Float>,
            expRange: Range<Float>
        ): FloatComponents {

             var mantissa = value
             var accumulator = 0f

            while(true){

                var changed = false
                if (!mantissaRange.contains(mantissa)) {
                    accumulator += 1f
                    mantissa /= 10f
                    changed = true
                } else if (mantissaRange.contains(mantissa * 10f)) {
                    accumulator += -1.0f
                    mantissa *= 10f
                    changed = true
                }


                // Stepping stops after a pass with no change, when exponent ±1 would leave
                // expRange, or once the mantissa is whole; e.g. 1.5 becomes 15 with exponent -1,
                // and 3.0 becomes 30 with exponent -1.
                if(changed && expRange.contains(accumulator + 1f) && expRange.contains(accumulator - 1f) && ceil(mantissa.toDouble()).toFloat() != floor(mantissa.toDouble()).toFloat()){
                    continue
                }
                break
            }


            return FloatComponents(mantissa.toInt(), accumulator.toInt())
        }
    }

    data class FloatComponents(val mantissa: Int, val exp: Int)

}
