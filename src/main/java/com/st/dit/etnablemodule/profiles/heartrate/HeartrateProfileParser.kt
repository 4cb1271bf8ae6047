/*
 * Declares the heart rate parser contract and its mutable result. The result's defaults stand for
 * fields that were not parsed: -1 heart rate, null energy, empty intervals and no exception.
 */
package com.st.dit.etnablemodule.profiles.heartrate

interface HeartrateProfileParser {
    class ReturnType(
        var flags : HeartRateProfile.Flags = HeartRateProfile.Flags(0),
        var heartRate : Int = -1,
        var energyExpended : Int? = null,
        var rrIntervals : IntArray = IntArray(0),
        var exception : Exception? = null
    )

    fun parse(data : ByteArray): ReturnType
    fun parseSensorBodyLocation(b : Byte): HeartRateProfile.BodySensorLocation?
}
