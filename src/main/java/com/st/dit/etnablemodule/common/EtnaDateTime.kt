/*
 * Decodes a seven-byte date-time record into year, month, day, hours, minutes and seconds,
 * checking each field in the init block and throwing a dedicated exception for the first field
 * that fails. The companion's convert does the per-field decoding and also acts as the Parcelable
 * creator. Parcelling stores only the raw bytes, and rebuilding from a Parcel decodes and
 * validates them again.
 */
package com.st.dit.etnablemodule.common

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.extensions.customReducer

data class EtnaDateTime(private val data: ByteArray): Parcelable {
    val year: Int
    val month: Int
    val day: Int
    val hours: Int
    val minutes: Int
    val seconds: Int
    init {
        // The field offsets below assume exactly 7 bytes; any other length is rejected here,
        // before any field is decoded.
        if (data.size != 7)
            throw SizeException()

        // Year is built from the first two bytes and the other fields from one byte each. Because
        // zero skips the check, a year of 0 is accepted even though it lies outside 1582..9999;
        // the other ranges already contain 0.
        year = convert(1582..9999, { YearOutOfRangeException() }, data[0], data[1])
        month = convert(0..12, { MonthOutOfRangeException() }, data[2])
        day = convert(0..31, { DayOutOfRangeException() }, data[3])
        hours = convert(0..23, { HoursOutOfRangeException() }, data[4])
        minutes = convert(0..59, { MinutesOutOfRangeException() }, data[5])
        seconds = convert(0..59, { SecondsOutOfRangeException() }, data[6])
    }


    /**
     * The byte array is compared by content here, which a data class's generated equals would not
     * do for a ByteArray; hashCode uses contentHashCode to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EtnaDateTime

        if (!data.contentEquals(other.data)) return false
        if (year != other.year) return false
        if (month != other.month) return false
        if (day != other.day) return false
        if (hours != other.hours) return false
        if (minutes != other.minutes) return false
        if (seconds != other.seconds) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + year
        result = 31 * result + month
        result = 31 * result + day
        result = 31 * result + hours
        result = 31 * result + minutes
        result = 31 * result + seconds
        return result
    }

    class SizeException : Exception("Wrong byte array size")
    class YearOutOfRangeException : Exception("Year must be in range 1582..9999")
    class MonthOutOfRangeException : Exception("Month must be in range 0..12")
    class DayOutOfRangeException : Exception("Day must be in range 0..31")
    class HoursOutOfRangeException : Exception("Hours must be in range 0..23")
    class MinutesOutOfRangeException : Exception("Minutes must be in range 0..59")
    class SecondsOutOfRangeException : Exception("Seconds must be in range 0..59")

    /**
     * Reading goes through the primary constructor, so the size and range checks run again and can
     * throw; a null array fails the non-null assertion.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EtnaDateTime> {
        override fun createFromParcel(parcel: Parcel): EtnaDateTime = EtnaDateTime(parcel)

        override fun newArray(size: Int): Array<EtnaDateTime?> = arrayOfNulls(size)

        // A zero value is accepted without range validation
        fun convert(validationRange: IntRange, exceptionGenerator: () -> Exception, vararg bytes: Byte): Int = bytes.customReducer().let {
            // The bytes are combined by customReducer first. The exception lambda is invoked only
            // when a nonzero value falls outside the range.
            if (it.toInt() != 0)
                if (it !in validationRange)
                    throw exceptionGenerator()
            it.toInt()
        }
    }

    /**
     * Only the raw bytes are printed, not the decoded fields.
     */
    override fun toString(): String = "EtnaDateTime(data=${data.contentToString()})"
}
