/*
 * Decodes a Blood Pressure Measurement payload by walking it front to back with a running byte
 * offset. parse reads the flags byte first, and those flags decide whether the timestamp, pulse
 * rate, user ID and measurement status are present, so the flags must be stored in the result
 * before the later helpers run. Each helper checks the remaining length, writes its field and
 * returns how many bytes it consumed, which parse adds to the offset. Failures thrown by the
 * helpers are collected into the result instead of escaping.
 */
package com.st.dit.etnablemodule.profiles.bloodpressure

import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.profiles.MissingFlagsException
import com.st.dit.etnablemodule.profiles.MissingMeasurementStatusException
import com.st.dit.etnablemodule.profiles.MissingMeanArterialPressureException
import com.st.dit.etnablemodule.profiles.MissingDiastolicException
import com.st.dit.etnablemodule.profiles.MissingPulseRateException
import com.st.dit.etnablemodule.profiles.MissingSystolicException
import com.st.dit.etnablemodule.profiles.MissingTimestampException
import com.st.dit.etnablemodule.profiles.MissingUserIDException
import com.st.dit.etnablemodule.utils.SFloat

class BloodPressureMeasurementProfileParserImpl : BloodPressureMeasurementProfileParser {

    override fun parse(data: ByteArray): BloodPressureMeasurementProfileParser.ReturnType {
        val returnValue = BloodPressureMeasurementProfileParser.ReturnType()

        // Any exception, including a missing-field one, ends parsing; fields decoded before it
        // stay set, and later ones keep their defaults.
        try {
            var startIndex = 0

            returnValue.flags = parseFlags(data, startIndex)
            startIndex += 1

            // Systolic, diastolic and mean arterial pressure are always read, two bytes each, so a
            // valid payload needs at least 7 bytes; with every optional field flagged it needs 1 +
            // 6 + 7 + 2 + 1 + 2 = 19.
            startIndex += parseSFloatFields(data, true, startIndex, { MissingSystolicException()             }) {returnValue.systolic             = it}
            startIndex += parseSFloatFields(data, true, startIndex, { MissingDiastolicException()            }) {returnValue.diastolic            = it}
            startIndex += parseSFloatFields(data, true, startIndex, { MissingMeanArterialPressureException() }) {returnValue.meanArterialPressure = it}
            startIndex += parseTimestamp(            data , returnValue  , startIndex)
            startIndex += parseSFloatFields(data, returnValue.flags.pulseRateSupported     , startIndex, { MissingPulseRateException() }) {returnValue.pulseRate   = it}
            startIndex += parseUserID(               data , returnValue  , startIndex)
            startIndex += parseMeasurementStatus(    data , returnValue  , startIndex)

        } catch (e: Exception) {
            returnValue.exception = e
        }

        return returnValue
    }

    private fun parseFlags(data: ByteArray, startIndex: Int): BloodPressureProfile.Flags {
        // An empty array fails here, before any other field is touched.
        if (startIndex >= data.size) throw MissingFlagsException()

        return BloodPressureProfile.Flags(data[startIndex])
    }

    private fun parseSFloatFields(byteArray: ByteArray,
                                 supported: Boolean,
                                 index: Int,
                                 exceptionGenerator: () -> Exception,
                                 onValueRead: (Float) -> Unit
    ): Int {
        var advanceBy = 0
        if (supported) {
            // Checking the remaining length before copyOfRange turns a short payload into the
            // field-specific exception from exceptionGenerator instead of an index error.
            if (byteArray.size - index < 2) throw exceptionGenerator()
            onValueRead(SFloat(byteArray.copyOfRange(index, index + 2)).toFloat())
            advanceBy += 2
        }

        // Returns 2 when a value was read and 0 otherwise, so an absent field does not move the
        // offset.
        return advanceBy
    }


    /**
     * Input:
     * @param index   basato sullo 0 perchè considerando l'intero pacchetto, il primo byte ha indice 0
     * @return    N° di byte consumati
     */
    private fun parseTimestamp(byteArray: ByteArray, returnValue: BloodPressureMeasurementProfileParser.ReturnType, index: Int): Int {
        // An absent timestamp consumes no bytes, and a present one needs seven; for example, at
        // offset 7 the array must hold at least 14 bytes.
        if (!returnValue.flags.timestampSupported) {
            returnValue.timestamp = null
            return 0
        } else if (byteArray.size - index < 7) {
            throw MissingTimestampException()
        } else {
            returnValue.timestamp = EtnaDateTime(byteArray.copyOfRange(index, index + 7))
        }

        return 7

    }
    /**
     * Input:
     * @param index   basato sullo 0 perchè considerando l'intero pacchetto, il primo byte ha indice 0
     * @return    N° di byte consumati
     */
    private fun parseUserID(byteArray: ByteArray, returnValue: BloodPressureMeasurementProfileParser.ReturnType, index: Int): Int {
        if (!returnValue.flags.userIDSupported) {
            returnValue.userID = null
            return 0
        } else if (byteArray.size - index < 1) {
            throw MissingUserIDException()
        } else {
            // Masking with 0xFF reads the byte as unsigned, so 0xFF gives 255 rather than -1.
            returnValue.userID = byteArray[index].toInt() and 0xFF
        }

        return 1
    }
    /**
     * Input:
     * @param index   basato sullo 0 perchè considerando l'intero pacchetto, il primo byte ha indice 0
     * @return    N° di byte consumati
     */
    private fun parseMeasurementStatus(byteArray: ByteArray, returnValue: BloodPressureMeasurementProfileParser.ReturnType, index: Int): Int {
        if (!returnValue.flags.measurementStatusSupported) {
            returnValue.measurementStatus = null
            return 0
        } else if (byteArray.size - index < 2) {
            throw MissingMeasurementStatusException()
        } else {
            // Both bytes are handed whole to MeasurementStatus; this is the last field, so nothing
            // after it is read.
            returnValue.measurementStatus = MeasurementStatus(byteArray.copyOfRange(index, index + 2))
        }

        return 2
    }
}
