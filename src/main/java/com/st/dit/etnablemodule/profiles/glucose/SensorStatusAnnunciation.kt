/*
 * Decodes a two-byte sensor status field into named flags and can be passed through a parcel. Only
 * the raw lso and mso bytes are written; init recomputes every flag from them. A copy read from a
 * parcel therefore shows the same flags.
 */
package com.st.dit.etnablemodule.profiles.glucose

import android.os.Parcel
import android.os.Parcelable

data class SensorStatusAnnunciation(
        val lso: Byte,
        val mso: Byte) : Parcelable {


    val deviceBatteryLow: Boolean
    val sensorMalfunction: Boolean
    val sampleSizeInsufficient: Boolean
    val stripInsertionError: Boolean
    val stripTypeIncorrect: Boolean
    val sensorResultHigher: Boolean
    val sensorResultLower: Boolean
    val sensorTemperatureTooHigh: Boolean
    val sensorTemperatureTooLow: Boolean
    val sensorReadInterrupted: Boolean
    val generalDeviceFault: Boolean
    val timeFault: Boolean

    /**
     * Each flag tests one bit. Bits 0 to 7 of lso give the first eight flags, bits 0 to 3 of mso
     * give the last four, and higher mso bits are ignored. Example: lso 0x21 sets deviceBatteryLow
     * and sensorResultHigher.
     */
    init {
        deviceBatteryLow = lso.toInt() and 0x01 != 0
        sensorMalfunction = lso.toInt() and 0x02 != 0
        sampleSizeInsufficient = lso.toInt() and 0x04 != 0
        stripInsertionError = lso.toInt() and 0x08 != 0
        stripTypeIncorrect = lso.toInt() and 0x10 != 0
        sensorResultHigher = lso.toInt() and 0x20 != 0
        sensorResultLower = lso.toInt() and 0x40 != 0
        // toInt sign-extends a negative byte, but masking with 0x80 still isolates bit 7 alone.
        sensorTemperatureTooHigh = lso.toInt() and 0x80 != 0
        sensorTemperatureTooLow = mso.toInt() and 0x01 != 0
        sensorReadInterrupted = mso.toInt() and 0x02 != 0
        generalDeviceFault = mso.toInt() and 0x04 != 0
        timeFault = mso.toInt() and 0x08 != 0
    }

    constructor(parcel: Parcel) : this(
            parcel.readByte(),
            parcel.readByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(lso)
        parcel.writeByte(mso)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SensorStatusAnnunciation> {
        override fun createFromParcel(parcel: Parcel): SensorStatusAnnunciation {
            return SensorStatusAnnunciation(parcel)
        }

        override fun newArray(size: Int): Array<SensorStatusAnnunciation?> {
            return arrayOfNulls(size)
        }
    }
}
