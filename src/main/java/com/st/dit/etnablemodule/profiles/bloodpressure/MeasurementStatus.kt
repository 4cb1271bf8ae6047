/*
 * Decodes the two-byte measurement status of a blood pressure reading into flags and a pulse rate
 * range, and can encode them back. The init block rejects any other length with
 * MissingMeasurementStatusException. Parceling stores the raw bytes and rebuilds through that same
 * check. equals and hashCode compare the array's content, not its reference.
 */
package com.st.dit.etnablemodule.profiles.bloodpressure

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.profiles.MissingMeasurementStatusException

data class MeasurementStatus(private val data: ByteArray) : Parcelable {

    val bodyMovement: Boolean
    val cuffFit: Boolean
    val irregularPulse: Boolean
    val pulseRateRange: PulseRateRange
    val measurementPosition: Boolean

    init {
        // Only the first byte is decoded. The second byte must be present, but its value is
        // ignored.
        if (data.size != 2) throw MissingMeasurementStatusException()

        bodyMovement = (data[0].toInt() and 0x01) != 0
        // cuffFit and measurementPosition are true when their bits are clear, the inverse of the
        // other flags.
        cuffFit = (data[0].toInt() and 0x02) == 0
        irregularPulse = (data[0].toInt() and 0x04) != 0
        // Bits 3 and 4 give a value from 0 to 3, and the enum has four entries, so first always
        // finds a match. For example, 0x0A gives (0x08 shr 3) = 1, which is exceeded, and also
        // makes cuffFit false.
        pulseRateRange = PulseRateRange.values().first { (data[0].toInt() and 0x18) shr 3 == it.ordinal }
        measurementPosition = (data[0].toInt() and 0x20) == 0
    }

    /**
     * Rebuilds from the bytes writeToParcel wrote, so init runs again and a length other than 2
     * throws.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Encodes from the decoded fields, so bits 6 and 7 of the first byte and all of the second
     * byte come out zero even if the source data had them set.
     */
    fun toBytes(): ByteArray {
        return ByteArray(2).apply {
            this[0] = (0x00 or
                    (if (bodyMovement) 1 else 0) or
                    (if (!cuffFit) 2 else 0) or
                    (if (irregularPulse) 4 else 0) or
                    (pulseRateRange.ordinal shl 3) or
                    (if (!measurementPosition) 0x20 else 0))
                        .toByte()

            this[1] = 0x00
        }
    }

    /**
     * Written by hand because a data class would compare the ByteArray by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MeasurementStatus

        if (!data.contentEquals(other.data)) return false
        if (bodyMovement != other.bodyMovement) return false
        if (cuffFit != other.cuffFit) return false
        if (irregularPulse != other.irregularPulse) return false
        if (pulseRateRange != other.pulseRateRange) return false
        if (measurementPosition != other.measurementPosition) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + bodyMovement.hashCode()
        result = 31 * result + cuffFit.hashCode()
        result = 31 * result + irregularPulse.hashCode()
        result = 31 * result + pulseRateRange.hashCode()
        result = 31 * result + measurementPosition.hashCode()
        return result
    }

    /**
     * Entries follow the two-bit code, and both decoding and toBytes use ordinal, so reordering
     * them would change the meaning.
     */
    enum class PulseRateRange {
        within,
        exceeded,
        less,
        reserved
    }

    companion object CREATOR : Parcelable.Creator<MeasurementStatus> {
        override fun createFromParcel(parcel: Parcel): MeasurementStatus {
            return MeasurementStatus(parcel)
        }

        override fun newArray(size: Int): Array<MeasurementStatus?> {
            return arrayOfNulls(size)
        }
    }
}
