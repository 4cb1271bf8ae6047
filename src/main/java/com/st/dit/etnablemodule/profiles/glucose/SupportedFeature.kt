/*
 * Decodes a two-byte supported-features field into named flags. Only the two raw bytes are
 * parcelled, and init rebuilds the flags when the object is read back.
 */
package com.st.dit.etnablemodule.profiles.glucose

import android.os.Parcel
import android.os.Parcelable

data class SupportedFeature(
        val lso: Byte,
        val mso: Byte) : Parcelable {

    val lowBattery: Boolean
    val sensorMalfunction: Boolean
    val sensorSampleSize: Boolean
    val sensorStripInsertionError: Boolean
    val sensorStripTypeError: Boolean
    /**
     * A single flag covers both high and low results, whereas SensorStatusAnnunciation has
     * separate higher and lower flags.
     */
    val sensorResultHighLow: Boolean
    val sensorTemperatureHighLow: Boolean
    val sensorReadInterrupt: Boolean
    val generalDeviceFault: Boolean
    val timeFault: Boolean
    val multipleBond: Boolean

    /**
     * Bits 0 to 7 of lso map to the first eight flags and bits 0 to 2 of mso to the last three;
     * other mso bits are ignored. Example: mso 0x05 sets generalDeviceFault and multipleBond but
     * not timeFault.
     */
    init {
        lowBattery = lso.toInt() and 0x01 != 0
        sensorMalfunction = lso.toInt() and 0x02 != 0
        sensorSampleSize = lso.toInt() and 0x04 != 0
        sensorStripInsertionError = lso.toInt() and 0x08 != 0
        sensorStripTypeError = lso.toInt() and 0x10 != 0
        sensorResultHighLow = lso.toInt() and 0x20 != 0
        sensorTemperatureHighLow = lso.toInt() and 0x40 != 0
        sensorReadInterrupt = lso.toInt() and 0x80 != 0
        generalDeviceFault = mso.toInt() and 0x01 != 0
        timeFault = mso.toInt() and 0x02 != 0
        multipleBond = mso.toInt() and 0x04 != 0
    }

    /**
     * Reads lso and then mso, the same order writeToParcel writes them.
     */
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

    companion object CREATOR : Parcelable.Creator<SupportedFeature> {
        override fun createFromParcel(parcel: Parcel): SupportedFeature {
            return SupportedFeature(parcel)
        }

        override fun newArray(size: Int): Array<SupportedFeature?> {
            return arrayOfNulls(size)
        }
    }
}
