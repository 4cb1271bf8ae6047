/*
 * Holds an IEEE 11073 32-bit FLOAT as a signed 8-bit exponent and a 24-bit mantissa, meaning
 * mantissa times ten to the exponent. Instances are built from a Float through the special-value
 * constants or FloatUtils.getComponents, from four little-endian bytes, or privately from a packed
 * Int, and convert back with toInt and toFloat.
 */
package com.st.dit.etnablemodule.utils

import android.util.Range
import kotlin.math.abs
import kotlin.math.pow

class Float11073 {

    private constructor(value: Int) {
        mantissa = value and 0xFFFFFF
        // shr is arithmetic, so 0xFF000064 gives exp -1 and mantissa 100, i.e. 10.0; the mantissa
        // keeps only the low 24 bits.
        exp = (value and 0xFF000000.toInt()) shr 24
    }

    companion object {
        val NAN = Float11073(0x7FFFFF)
        val INFINITY = Float11073(0x7FFFFE)
        val NRES = Float11073(0x800000)
        val RESERVED = Float11073(0x800001)
        val NEGATIVE_INFINITY = Float11073(0x800002)

        /**
         * The exponent is bounded to -128..127 and the mantissa to -8388608..8388607 while
         * getComponents scales.
         */
        val EXPONENT_RANGE = Range(-(2f.pow(7f)), 2f.pow(7f) - 1)
        val MANTISSA_RANGE = Range(-(2f.pow(23f)), 2f.pow(23f) - 1)
    }

    constructor(value: Float) {

        when {
            // Positive infinity becomes INFINITY, negative infinity NEGATIVE_INFINITY.
            value.isInfinite() -> {
                val f = if (value > 0) INFINITY else NEGATIVE_INFINITY
                mantissa = f.mantissa
                exp = f.exp
            }

            value.isNaN() -> {
                val f = NAN
                mantissa = f.mantissa
                exp = f.exp
            }
            else -> {
                val components = FloatUtils.getComponents(value, MANTISSA_RANGE, EXPONENT_RANGE)
                mantissa = components.mantissa
                exp = components.exp
            }
        }


    }

    constructor(bytes: ByteArray) {
        if (bytes.size < 4) {
            throw IllegalArgumentException("Float requires 4 bytes")
        }

        val lowHalf = toUInt16(bytes[0].toInt(), bytes[1].toInt())
        val highHalf = toUInt16(bytes[2].toInt(), bytes[3].toInt())
        // Shifting left drops the exponent byte and dividing by 256 sign-extends the mantissa;
        // e.g. FE FF FF 00 gives 0xFFFFFE00, then -2, with exp 0.
        val uInt32 = toUInt32(lowHalf, highHalf) shl 8
        // bytes[3] is signed, so FF yields exponent -1.
        val exponentByte = bytes[3].toInt()
        val signedMantissa = uInt32 / 2f.pow(8).toInt()
        mantissa = signedMantissa
        exp = exponentByte
    }

    private fun toUInt16(lso: Int, mso: Int): Int {
        return (lso and 0xFF) or (mso shl 8 and 0xFF00)
    }

    private fun toUInt32(lso: Int, mso: Int): Int {
        return lso or (mso shl 16)
    }

    val mantissa: Int
    val exp: Int
    //Assuming a 4-byte, 8-bit exponent first followed by a 24-bit 2's-complement signed mantissa.

    fun toInt(): Int {
        return mantissa.and(0xFFFFFF) or (exp.and(0xFF).shl(24))
    }

    fun toFloat(): Float {
        var value = mantissa.toDouble()
        val absExp = abs(exp)

        // Scales by ten once per unit of exponent in Double; e.g. mantissa 15 with exp -1 gives
        // 1.5.
        repeat(absExp) {
            value = if (exp > 0) {
                value * 10
            } else {
                value / 10
            }
        }

        return value.toFloat()
    }

}
