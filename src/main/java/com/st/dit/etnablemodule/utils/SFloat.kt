/*
 * Holds a 16-bit decimal float made of a signed 12-bit mantissa and a signed 4-bit exponent, with
 * value mantissa × 10^exp. It can be built from a Float, with special values mapped to fixed
 * constants and other values split by FloatUtils within the ranges below, or from two
 * little-endian bytes. It can be packed back into 16 bits or turned into a Float.
 */
package com.st.dit.etnablemodule.utils

import android.util.Range
import kotlin.math.absoluteValue
import kotlin.math.pow

class SFloat {

    val mantissa : Int
    val exp : Int

    companion object {
        /**
         * Raw 16-bit patterns decoded by the private constructor; for example, 0x802 gives
         * mantissa -2046 and exponent 0.
         */
        val NAN = SFloat(0x7FF)
        val INFINITY = SFloat(0x7FE)
        val NEGATIVE_INFINITY = SFloat(0x802)
        val NRES = SFloat(0x800)
        val RESERVED = SFloat(0x801)
        /**
         * Exponent bounds are -8..7 and mantissa bounds are -2048..2047, the limits of 4- and
         * 12-bit two's complement.
         */
        val EXPONENT_RANGE = Range(-2.0.pow(3).toFloat(), (2.0.pow(3) - 1).toFloat())
        val MANTISSA_RANGE = Range(-2.0.pow(11).toFloat(), (2.0.pow(11) - 1).toFloat())
    }
    private constructor(valueAsInt: Int){
        // The low three nibbles form the mantissa and the top nibble forms the exponent.
        mantissa = addSign( fetchNibble(valueAsInt, 0,3),12)
        exp = addSign( fetchNibble(valueAsInt, 3,1), 4)
    }

    /**
     * Sign-extends the lowest `bitCount` bits of `n`.
     */
    private fun addSign(n: Int, bitCount: Int): Int {
        // Shifting left puts the field's sign bit at bit 31; dividing then shifts it back. The
        // division is exact because the vacated low bits are zero.
        val shift = java.lang.Integer.SIZE - bitCount
        return ((n shl shift) /
                2.0.pow(shift).toInt())
    }

    /**
     * Extracts `size` nibbles of `value`, starting at nibble `offset`.
     */
    private fun fetchNibble(value: Int, offset: Int, size: Int): Int {
        val mask = (1 shl size * 4) - 1
        val shift = 4 * offset
        return (value shr shift) and mask
    }

    constructor(value : Float){

        // Tested before isInfinite, which is also true for negative infinity.
        if(value == Float.NEGATIVE_INFINITY) {
            mantissa = NEGATIVE_INFINITY.mantissa
            exp = NEGATIVE_INFINITY.exp
        } else if(value.isInfinite()) {
            mantissa = INFINITY.mantissa
            exp = INFINITY.exp
        } else if (value.isNaN()) {
            mantissa = NAN.mantissa
            exp = NAN.exp
        } else {
            val components = FloatUtils.getComponents(value, MANTISSA_RANGE, EXPONENT_RANGE)
            mantissa = components.mantissa
            exp = components.exp
        }
    }

    constructor(bytes : ByteArray){
        if(bytes.size < 2) throw IllegalArgumentException("Float requires 2 bytes")
        // Byte 0 is the low byte and byte 1 the high byte; any bytes after them are ignored.
        val asShort = toUInt16(bytes[0].toInt(), bytes[1].toInt())

        mantissa = addSign(asShort and 0x0FFF, 12)
        exp = addSign((asShort and 0xf000) ushr 12, 4)
    }

    private fun toUInt16(lso: Int, mso: Int): Int {
        return (lso and 0xFF) or
                (((mso) shl 8) and 0xFF00)
    }

    fun toInt() : Int{
        // Infix operators are evaluated left to right, so this is ((exp and 0xF) shl 12) or
        // mantissa bits: exp -1 with mantissa 123 gives 0xF07B.
        return exp and 0xF shl 12 or
                (mantissa and 0x0FFF)
    }

    fun toFloat() : Float{
        // Scales by repeated ×10 or ÷10, so mantissa 123 with exp -1 gives 12.3. Special patterns
        // are not recognised here, so NAN yields 2047.0.
        var value = mantissa.toDouble()
        for (i in 0 until exp.absoluteValue) {
            value = when {
                exp > 0 -> value * 10.0
                else -> value / 10.0
            }
        }
        return value.toFloat()
    }
}
