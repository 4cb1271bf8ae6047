/*
 * Decodes heart rate measurement packets and single body sensor location bytes. parse reads a
 * flags byte first, then a heart rate whose width the flags choose. Energy expended and RR
 * intervals are read only when their flag bits are set. An offset advances by the number of bytes
 * each step used. Values with two bytes are unsigned 16-bit and little-endian. A packet that is
 * too short raises a specific exception; parse catches it and stores it in the result, and later
 * fields keep their defaults.
 */
package com.st.dit.etnablemodule.profiles.heartrate

import com.st.dit.etnablemodule.profiles.MissingEnergyExpendedException
import com.st.dit.etnablemodule.profiles.MissingFlagsException
import com.st.dit.etnablemodule.profiles.MissingHeartRateException
import com.st.dit.etnablemodule.profiles.MissingRRIntervalsException
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile.BodySensorLocation
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile.Flags

class HeartRateProfileParserImpl : HeartrateProfileParser {
    override fun parse(data : ByteArray): HeartrateProfileParser.ReturnType {
        val returnContainer = HeartrateProfileParser.ReturnType()
        try {
            var startParsingFrom = 0
            returnContainer.flags = parseFlags(data, startParsingFrom)
            // Flags always take one byte; parseFlags returns the decoded value, not a count.
            startParsingFrom += 1
            startParsingFrom += parseHeartRate(data, startParsingFrom, returnContainer)
            startParsingFrom += parseEnergyExpended(data, startParsingFrom, returnContainer)
            parseRRIntervals(data, startParsingFrom, returnContainer)
        }catch (e:Exception) {
            returnContainer.exception = e
        }
        return returnContainer
    }

    override fun parseSensorBodyLocation(b: Byte): HeartRateProfile.BodySensorLocation? {
        // Masking makes the byte unsigned, so 2 gives wrist, while 0xFF gives 255, which matches
        // no ordinal and falls back to notKnown.
        return BodySensorLocation.values().firstOrNull { it.ordinal == (0xff and b.toInt()) }
            ?: BodySensorLocation.notKnown
    }

    private fun parseFlags(data : ByteArray, startIndex : Int) : Flags {
        if(startIndex>=data.size)
            throw MissingFlagsException()
        return Flags(data[startIndex])
    }

    private fun parseHeartRate(data : ByteArray, startIndex : Int
                               , resultContainer : HeartrateProfileParser.ReturnType
                               ): Int{
        return if (resultContainer.flags.dataFormat == HeartRateProfile.DataFormat.UInt8) {
            if (startIndex >= data.size)
                throw MissingHeartRateException()
            resultContainer.heartRate = 0xff and data[startIndex].toInt()
            1
        }else {
            // Two bytes are needed, so the last index read, startIndex + 1, must lie inside the
            // array.
            if (startIndex + 1 >= data.size)
                throw MissingHeartRateException()
            resultContainer.heartRate = bytesToUInt16(data[startIndex], data[startIndex + 1])
            2
        }
    }

    private fun parseEnergyExpended(data : ByteArray, startIndex : Int
                                            , resultContainer : HeartrateProfileParser.ReturnType
                                            ): Int {
        if(!resultContainer.flags.energyExpendedSupported)
            return 0
        if(startIndex + 1 >= data.size)
            throw MissingEnergyExpendedException()
        val rawValue = bytesToUInt16(data[startIndex], data[startIndex+1])
        // Divides by 4.184 and truncates; for example, raw 100 gives 23.
        resultContainer.energyExpended = (rawValue/4.184).toInt()
        return 2
    }

    private fun parseRRIntervals(data : ByteArray, startIndex : Int
                                 , resultContainer : HeartrateProfileParser.ReturnType
                                        ):Int{
        // Intervals run to the end of the packet. If the flag is set but no bytes are left,
        // MissingRRIntervalsException is raised.
        if(!resultContainer.flags.rrIntervalPresent)
            return 0
        val rrInterval = ArrayList<Int>()
        var offset = startIndex
        while(offset < data.size){
            if(offset + 1 < data.size) {
                val value = bytesToUInt16(data[offset], data[offset+1])
                rrInterval.add(value)
                offset += 2
            } else {// a trailing single byte is read with a zero high byte
                val value = bytesToUInt16(data[offset], 0)
                rrInterval.add(value)
                offset += 1
            }
        }
        if(rrInterval.size == 0)
            throw MissingRRIntervalsException()

        val result = IntArray(rrInterval.size)
        var index = 0
        for(element in rrInterval) {
            result[index++] = element
        }
        resultContainer.rrIntervals = result
        return offset - startIndex
    }

    /**
     * Masking each byte stops sign extension. For example, lsb 0x34 and msb 0x12 give 0x1234,
     * which is 4660, and an lsb of 0x80 counts as 128, not -128.
     */
    private fun bytesToUInt16(lsbByte : Byte, msbByte : Byte) = (0xff and msbByte.toInt() shl 8) or (0xff and lsbByte.toInt())

}
