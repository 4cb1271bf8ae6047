/*
 * Wraps a raw blood pressure feature bitmask and exposes six flags decoded from its first byte.
 * The constructor rejects arrays shorter than two bytes, and the flags are computed once at
 * construction. The instance is Parcelable: the raw array is written out and read back through the
 * same validating constructor. Equality and hashing use the array's contents.
 */
package com.st.dit.etnablemodule.profiles.bloodpressure

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.profiles.MissingBloodPressureFeaturesException
import java.util.Arrays

data class SupportedFeature(private val data:ByteArray) : Parcelable {

    /**
     * This check also runs when an instance is read from a Parcel, so a short array there throws
     * as well.
     */
    init {
        // at least two byte
        if(data.size<2)
            throw MissingBloodPressureFeaturesException()
    }

    /**
     * Each flag tests one bit of the first byte only. Bits 6 and 7 and the second byte are never
     * read. For example, 0x05 sets bodyMovement and irregularPulse.
     */
    val bodyMovement       = (data[0].toInt() and 0x01)!=0
    val cuffFit            = (data[0].toInt() and 0x02)!=0
    val irregularPulse     = (data[0].toInt() and 0x04)!=0
    val pulseRateRange     = (data[0].toInt() and 0x08)!=0
    val measurementPosition= (data[0].toInt() and 0x10)!=0
    val multipleBond       = (data[0].toInt() and 0x20)!=0

    /**
     * Re-encodes only the six flags, and the second byte is always zero. So [0xC5, 0x12] yields
     * [0x05, 0x00], which differs from data.
     */
    fun toBytes(): ByteArray {
        val flags =
            (if (bodyMovement)               0x1 else 0x0) or
            (if (cuffFit)                    0x2 else 0x0) or
            (if (irregularPulse)             0x4 else 0x0) or
            (if (pulseRateRange)             0x8 else 0x0) or
            (if (measurementPosition)        0x10 else 0x0) or
            (if (multipleBond)               0x20 else 0x0)

        return byteArrayOf(flags.toByte(),0x0)
    }

    /**
     * The !! throws if the Parcel holds a null array.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    /**
     * Equality is overridden because data-class equality on a ByteArray compares references, while
     * Arrays.equals compares contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SupportedFeature

        if (!Arrays.equals(data, other.data)) return false
        if (bodyMovement != other.bodyMovement) return false
        if (cuffFit != other.cuffFit) return false
        if (irregularPulse != other.irregularPulse) return false
        if (pulseRateRange != other.pulseRateRange) return false
        if (measurementPosition != other.measurementPosition) return false
        return multipleBond == other.multipleBond
    }

    override fun hashCode(): Int {
        var result = Arrays.hashCode(data)
        result = 31 * result + bodyMovement.hashCode()
        result = 31 * result + cuffFit.hashCode()
        result = 31 * result + irregularPulse.hashCode()
        result = 31 * result + pulseRateRange.hashCode()
        result = 31 * result + measurementPosition.hashCode()
        result = 31 * result + multipleBond.hashCode()
        return result
    }

    companion object CREATOR : Parcelable.Creator<SupportedFeature> {
        override fun createFromParcel(parcel: Parcel): SupportedFeature {
            return SupportedFeature(parcel)
        }

        override fun newArray(size: Int): Array<SupportedFeature?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The raw array is written rather than toBytes(), so unread bits survive a round trip.
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

}
