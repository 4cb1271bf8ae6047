/*
 * Decodes a glucose measurement as consecutive fields: a flags byte, a 16-bit sequence number, the
 * base time, and then the offset, concentration, type/location and sensor status only as the flags
 * allow. Each helper returns the number of bytes it consumed, and that count advances the shared
 * index.
 */
package com.st.dit.etnablemodule.profiles.glucose

import com.st.dit.etnablemodule.profiles.MissingConcentrationException
import com.st.dit.etnablemodule.profiles.MissingFlagsException
import com.st.dit.etnablemodule.profiles.MissingOffsetException
import com.st.dit.etnablemodule.profiles.MissingSensorStatusException
import com.st.dit.etnablemodule.profiles.MissingSequenceNumberException
import com.st.dit.etnablemodule.profiles.MissingTypeSampleLocationException

import kotlin.experimental.and

class GlucoseProfileParserImpl : GlucoseProfileParser() {

    override fun parse(byteArray: ByteArray): ReturnType {

        val result = ReturnType()
        // Any exception, including one caused by a short buffer, is stored in parserException
        // instead of being thrown, and fields already decoded stay set.
        try {
            byteArray.apply {
                var i = 0
                i += parseFlags(this, i, result)
                i += parseUInt16(this, i, exception = MissingSequenceNumberException()) {
                    result.sequenceNumber = it
                }
                i += parseBaseTime(this, i ) {
                    result.baseTime = it
                }

                // flags is non-null here because parseFlags either sets it or throws; for example,
                // a raw offset of 0xFFE2 reads as 65506 and becomes -30 minutes after toShort.
                i += parseUInt16(this, i, result.flags!!.timeOffset, MissingOffsetException()) {
                    // The time offset is a signed 16-bit count of minutes.
                    result.offset = it?.toShort()?.toInt()
                }

                i += parseSFloat(this, i, result.flags!!.concentration, MissingConcentrationException()) {
                    result.concentration = it
                }

                // Type/location and sensor status come last and are decoded only when their flag
                // bits are set.
                i += parseTypeLocation(this, i, result.flags!!, result)
                i += parseSensorStatus(this, i, result.flags!!, result)


            }

        } catch(e: Exception) {
            result.parserException = e
        }

        return result
    }


    private fun parseFlags(data: ByteArray, idx: Int, returnValue: ReturnType) : Int {
        if(data.size - idx < 1) {
            throw (MissingFlagsException())
        }
        returnValue.flags = Flags(data[idx])
        return 1
    }

    private fun parseTypeLocation(data: ByteArray, index: Int, flags: Flags, returnValue: ReturnType): Int {
        // The type/location byte is present only together with a concentration; without one this
        // step consumes zero bytes.
        return if (!flags.concentration) {
            returnValue.type = null
            0
        } else {

            if(data.size - index < 1) {
                throw(MissingTypeSampleLocationException())
            }

            // low nibble holds the type, high nibble the sample location
            returnValue.type = GlucoseType.values().find { it.toByte() == data[index] and 0xf.toByte() }
            // For byte 0x21 the type nibble 1 matches capillaryWhole and the location nibble is 2;
            // a nibble that matches no enum value leaves that field null.
            returnValue.location = SampleLocation.values().find { it.toByte() == ((data[index].toInt() and 0xF0) shr 4).toByte() }

            1
        }
    }

    private fun parseSensorStatus(data: ByteArray, index: Int, flags: Flags, returnValue: ReturnType): Int {
        return if (!flags.sensorStatus) {
            returnValue.sensorStatus = null
            0
        } else {
            // Sensor status takes two bytes, which are passed unchanged to
            // SensorStatusAnnunciation.
            if (data.size - index < 2) {
                throw(MissingSensorStatusException())
            }
            returnValue.sensorStatus = SensorStatusAnnunciation(data[index], data[index + 1])
            2
        }
    }
}
