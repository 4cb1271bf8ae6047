/*
 * Accumulates integer samples written to current, tracking the running maximum, a sample count and
 * a sum from which average is derived, and passes each write to an optional callback. Only the
 * sum, count, start time and last packet size are written to a Parcel, in a fixed order.
 */
package com.st.dit.etnablemodule.profiles.bandwidth

import android.os.Parcel
import android.os.Parcelable

class BandwidthData() : Parcelable {

    var max = 0
        private set

    /**
     * Every write, including the zero written by clear, raises max if needed, counts one sample,
     * adds to the sum and calls updateCallback.
     */
    var current = 0
        set(value) {
            field = value
            max = Math.max(value, max)
            samplesCount++
            totalCount += value
            updateCallback?.invoke(value)
        }

    var updateCallback: ((current: Int) -> Unit)? = null


    var startingTime: Long = 0L
    var lastPacketSize: Int = 0
    private var totalCount: Int = 0
    private var samplesCount: Int = 0

    /**
     * Integer division truncates: a sum of 10 over 3 samples gives 3, and no samples gives 0.
     */
    val average: Int
        get() = if (samplesCount == 0) 0 else totalCount / samplesCount

    companion object CREATOR : Parcelable.Creator<BandwidthData> {
        override fun createFromParcel(parcel: Parcel): BandwidthData {
            return BandwidthData(parcel)
        }

        override fun newArray(size: Int): Array<BandwidthData?> {
            return arrayOfNulls(size)
        }
    }

    fun clear() {
        max = 0
        // This goes through the setter, so the callback receives 0; the sum and the count are
        // reset after it to undo the sample it adds.
        current = 0
        totalCount = 0
        startingTime = 0L
        lastPacketSize = 0
        samplesCount = 0
    }

    /**
     * The reads must follow the order of writeToParcel; max and current start at 0 here.
     */
    constructor(parcel: Parcel) : this() {
        totalCount = parcel.readInt()
        startingTime = parcel.readLong()
        lastPacketSize = parcel.readInt()
        samplesCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(totalCount)
        parcel.writeLong(startingTime)
        parcel.writeInt(lastPacketSize)
        parcel.writeInt(samplesCount)
    }

    override fun describeContents(): Int {
        return 0
    }
}
