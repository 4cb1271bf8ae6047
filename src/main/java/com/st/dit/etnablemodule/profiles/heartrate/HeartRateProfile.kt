/*
 * Holds the latest heart rate state of a device and keeps it current from characteristic updates.
 * updateFrom sends each characteristic, by its upper-cased short id, to one of three handlers.
 * Measurement bytes go through the parser into flags, heart rate, energy and RR intervals. The
 * location byte becomes a BodySensorLocation. The control point's writability sets
 * canResetEnergyExpended. Storing a heart rate, or an energy value that is not null, notifies the
 * listener. The state can be written to a Parcel and rebuilt from one, and the rebuilt object gets
 * a new default parser.
 */
package com.st.dit.etnablemodule.profiles.heartrate

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.R
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile

class HeartRateProfile private constructor(
    parser: HeartrateProfileParser,
    flags: Byte,
    heartRate: Int,
    energyExpended: Int?,
    rrIntervals: IntArray,
    bodySensorLocation: Int,
    canResetEnergyExpended: Boolean
) : EtnaBLEBaseProfile() {

    private val parser: HeartrateProfileParser

    /**
     * Keyed by CType id. updateFrom looks up the upper-cased short id, so an id that is not in
     * upper case can never match.
     */
    private val parserFunctions: HashMap<String, (characteristic: Characteristic) -> Unit>

    enum class DataFormat {
        UInt8, UInt16;
    }

    enum class BodySensorLocation(val labelRes: Int ) {
        other(R.string.other), chest(R.string.chest),
        wrist(R.string.wrist), finger(R.string.finger),
        hand(R.string.hand), earLobe(R.string.ear_lobe),
        foot(R.string.foot), notKnown(R.string.unknown);
    }

    /**
     * Decodes the five low bits of the measurement flags byte. toByte rebuilds only those bits, so
     * for example 0xF1 comes back as 0x11.
     */
    class Flags(flags: Byte) {
        @Suppress("unused")
        val dataFormat: DataFormat = if ((flags.toInt() and 0x01 != 0)) DataFormat.UInt16 else DataFormat.UInt8

        @SuppressWarnings("unused")
        val skinContactDetected: Boolean = (flags.toInt() and 0x02 != 0)

        @SuppressWarnings("unused")
        val skinContactSupported: Boolean = (flags.toInt() and 0x04 != 0)

        @SuppressWarnings("unused")
        val energyExpendedSupported: Boolean = flags.toInt() and 0x08 != 0

        @SuppressWarnings("unused")
        val rrIntervalPresent: Boolean = flags.toInt() and 0x10 != 0

        fun toByte(): Byte {
            var result = 0x0
            if (dataFormat == DataFormat.UInt16)
                result = result or 0x01
            if (skinContactDetected)
                result = result or 0x02
            if(skinContactSupported)
                result = result or 0x04
            if(energyExpendedSupported)
                result = result or 0x08
            if(rrIntervalPresent)
                result = result or 0x10
            return result.toByte()
        }
    }

    private fun updateHeartRateMeasurement(data: ByteArray?) {
        if(data == null)
            return
        // Fields are overwritten even when parsing failed partway. Anything the parser did not
        // reach takes its default, such as -1 or an empty array, and the cause goes to
        // parserException.
        val parsedData = parser.parse(data)
        flags = parsedData.flags
        heartRate = parsedData.heartRate
        energyExpended = parsedData.energyExpended
        rrIntervals = parsedData.rrIntervals
        parserException = parsedData.exception
    }

    private fun updateBodySensorLocation(data: ByteArray?) {
        bodySensorLocation = if(data != null && data.isNotEmpty()) {
            // A null from the parser, and a value that is null or empty, both fall back to
            // notKnown.
            parser.parseSensorBodyLocation(data[0]) ?: BodySensorLocation.notKnown
        } else {
            BodySensorLocation.notKnown
        }
    }

    override fun updateFrom(characteristic: Characteristic) {
        // A characteristic with no matching handler is ignored.
        parserFunctions[characteristic.shortId.toUpperCase()]?.invoke(characteristic)
    }

    fun getBodySensorLocation(): BodySensorLocation {
        return bodySensorLocation
    }

    fun getEnergyExpended(): Int? {
        return energyExpended
    }

    fun getRrIntervals(): IntArray {
        return rrIntervals
    }

    fun getHeartRate(): Int {
        return heartRate
    }

    fun getFlags() : Flags {
        return flags
    }

    fun getParserException() : Exception? {
        return parserException
    }

    fun setParserException(parserException: Exception?) {
        this.parserException = parserException
    }

    fun getCanResetEnergyExpended() : Boolean = canResetEnergyExpended

    private var flags: Flags
    /**
     * Assignments, but not this initializer, go through the setter and fire onHeartRateValue.
     * During init the listener is still null, so construction notifies nobody.
     */
    private var heartRate: Int = -1
        private set(value) {
            field = value
            listener?.onHeartRateValue(value)
        }
    private var energyExpended: Int? = null
        /**
         * A null is stored but not reported to the listener.
         */
        private set(value) {
            field = value
            if(value != null)
                listener?.onExpendedEnergyValue(value)
        }
    private var rrIntervals: IntArray
    private var bodySensorLocation: BodySensorLocation = BodySensorLocation.notKnown
    private var canResetEnergyExpended: Boolean
    private var parserException:Exception? = null
    var listener: HeartRateProfileListener? = null

    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<HeartRateProfile> {
        override fun createFromParcel(parcel: Parcel): HeartRateProfile {
            return HeartRateProfile(parcel)
        }

        override fun newArray(size: Int): Array<HeartRateProfile?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Starts with no data: flags 0, heart rate -1, no energy, no intervals and location notKnown.
     */
    constructor(parser: HeartrateProfileParser = HeartRateProfileParserImpl())
            :this(
        parser,
        0.toByte(),
        -1,
        null,
        IntArray(0),
        BodySensorLocation.notKnown.ordinal,
        false
    )

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        HeartRateProfileParserImpl(),
        parcel.readByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.createIntArray()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    init {
        this.parser = parser
        parserFunctions = hashMapOf(Pair(CType.HeartRateMeasurement.id, {
            char-> updateHeartRateMeasurement(char.value)
        }), Pair(CType.BodySensorLocation.id, {
            char-> updateBodySensorLocation(char.value)
        }), Pair(CType.HeartRateControlPoint.id, {
            // Energy can be reset only when the control point accepts either kind of write.
            char -> this.canResetEnergyExpended = char.canWrite || char.canWriteWithoutResponse
        }))
        this.flags = Flags(flags)
        this.heartRate = heartRate
        // A negative value means absent, which matches the -1 that writeToParcel writes for null
        // energy.
        this.energyExpended = if(energyExpended == null || energyExpended < 0) null else energyExpended
        this.rrIntervals = rrIntervals
        // An ordinal outside the enum, for example 42, falls back to notKnown.
        this.bodySensorLocation = BodySensorLocation.values()
            .firstOrNull { it.ordinal == bodySensorLocation } ?: BodySensorLocation.notKnown
        this.canResetEnergyExpended = canResetEnergyExpended
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(this.flags.toByte())
        parcel.writeInt(heartRate)
        parcel.writeInt(energyExpended ?: -1)
        parcel.writeIntArray(rrIntervals)
        parcel.writeInt(bodySensorLocation.ordinal)
        parcel.writeByte(if(canResetEnergyExpended) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun clear() {
    }
}
