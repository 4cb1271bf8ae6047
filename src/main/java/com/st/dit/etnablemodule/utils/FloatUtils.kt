package com.st.dit.etnablemodule.utils

import android.util.Range
import kotlin.math.ceil
import kotlin.math.floor

class FloatUtils {
    companion object {
        /**
         * Divides by ten until the value fits mantissaRange. It then multiplies by ten while the
         * value still fits and has a fraction, and accumulator counts the exponent. Example: 1.25
         * gives (125, -2).
         */
        fun getComponents(
            value: Float,
            mantissaRange: Range<Float>,
            expRange: Range<Float>
        ): FloatComponents {

             var temp = value
             var accumulator = 0f

            while(true){

                var flag = false
                if (!mantissaRange.contains(temp)) {
                    accumulator += 1f
                    temp /= 10f
                    flag = true
                } else if (mantissaRange.contains(temp * 10f)) {
                    accumulator += -1.0f
                    temp *= 10f
                    flag = true
                }


                // Stops once nothing changed, the exponent is within one of its limits, or the
                // value is whole.
                if(flag && expRange.contains(accumulator + 1f) && expRange.contains(accumulator - 1f) && ceil(temp.toDouble()).toFloat() != floor(temp.toDouble()).toFloat()){
                    continue
                }
                break
            }


            // toInt truncates any fraction still left.
            return FloatComponents(temp.toInt(), accumulator.toInt())
        }
    }

    data class FloatComponents(val mantissa: Int, val exp: Int)

}
