/*
 * Decodes a health thermometer measurement packet. The packet is one flags byte and a four-byte
 * value read through Float11073, then an optional seven-byte timestamp and an optional one-byte
 * temperature type. Each optional part is read only when the flags say it is there. parse passes a
 * running offset through the step methods; each step fills the shared result and returns how many
 * bytes it used. Any exception stops the remaining steps and is stored in the result instead of
 * being thrown, so the caller gets whatever fields were filled before the failure.
 */
package com.st.dit.etnablemodule.profiles.healththermometer

import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.profiles.MissingFlagsException
import com.st.dit.etnablemodule.profiles.MissingMeasurementValueException
import com.st.dit.etnablemodule.profiles.MissingTemperatureTypeException
import com.st.dit.etnablemodule.profiles.MissingTimestampException
import com.st.dit.etnablemodule.utils.Float11073

class HealthThermometerProfileParserImpl : HealthThermometerProfileParser {
    override fun parse(data: ByteArray): HealthThermometerProfileParser.ReturnType {
        val returnValue = HealthThermometerProfileParser.ReturnType(
            Flags(0)
        )
        try {
            // The offset grows by each step's return: 1, then 4, then 7 or 0. For example, with
            // both optional flags set, the type byte is read at index 12.
            var start = 0
            start += parseFlags(data, start, returnValue)
            start += parseMeasurementValue(data, start, returnValue)
            start += parseTimestamp(data, start, returnValue)
            parseTempType(data, start, returnValue)
        } catch (e: Exception) {
            returnValue.exception = e
        }
        return returnValue
    }

    private fun parseFlags(
        data: ByteArray,
        index: Int,
        returnValue: HealthThermometerProfileParser.ReturnType
    ): Int {
        val bytesLeft = data.size - index
        if (bytesLeft < 1)
            throw MissingFlagsException()
        returnValue.flags = Flags(data[index])
        return 1
    }

    private fun parseMeasurementValue(
        data: ByteArray,
        index: Int,
        returnValue: HealthThermometerProfileParser.ReturnType
    ): Int {
        val bytesLeft = data.size - index
        if (bytesLeft < 4)
            throw MissingMeasurementValueException()
        returnValue.measurementValue =
            Float11073(data.copyOfRange(index, index + 4)).toFloat()
        return 4
    }

    private fun parseTimestamp(
        data: ByteArray,
        index: Int,
        returnValue: HealthThermometerProfileParser.ReturnType
    ): Int {
        // This reads the flags stored by parseFlags, so that step must run first. A cleared bit
        // uses no bytes and clears the field.
        if (!returnValue.flags.timestamp) {
            returnValue.timestamp = null
            return 0
        }
        val bytesLeft = data.size - index
        if (bytesLeft < 7)
            throw MissingTimestampException()
        returnValue.timestamp = EtnaDateTime(data.copyOfRange(index, index + 7))
        return 7
    }

    private fun parseTempType(
        data: ByteArray,
        index: Int,
        returnValue: HealthThermometerProfileParser.ReturnType
    ): Int {
        if (!returnValue.flags.temperatureType) {
            returnValue.tempType = null
            return 0
        }
        val bytesLeft = data.size - index
        if (bytesLeft < 1)
            throw MissingTemperatureTypeException()
        val value = data[index]
        // A byte that matches no TempType leaves tempType null, but the byte still counts as used.
        returnValue.tempType = HealthThermometerProfile.TempType.values()
            .firstOrNull { it.toByte() == value }
        return 1
    }
}
