/*
 * Wraps a signal-strength integer as a Parcelable and, at construction, derives a level from
 * RSSILevel and a color resource from RSSIColors. Only the raw integer crosses a Parcel, so both
 * are recomputed when it is read back.
 */
package com.st.dit.etnablemodule

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes

class RSSI(val value: Int): Parcelable {
    enum class RSSILevel(val upperBound: Int){
        UNUSABLE(-90),
        NOTGOOD(-80),
        GOOD(-70),
        VERYGOOD(-67),
        AMAZING(-30),
    }
    val level: RSSILevel = getLevel(value)

    /**
     * Colors use only the NOTGOOD and GOOD bounds as half-open ranges: below -80 is Red, -80 to
     * -71 Yellow, -70 and up Green, so -75 is Yellow while its level is NOTGOOD.
     */
    enum class RSSIColors(val range: IntRange, @ColorRes val colorRes: Int) {
        Red(Int.MIN_VALUE.until(RSSILevel.NOTGOOD.upperBound), R.color.etna_red),
        Yellow(RSSILevel.NOTGOOD.upperBound.until(RSSILevel.GOOD.upperBound), R.color.etna_yellow),
        Green(RSSILevel.GOOD.upperBound.until(Int.MAX_VALUE), R.color.etna_green)
    }
    @ColorRes
    val colorRes: Int = RSSIColors.values().first {
       value in it.range
    }.colorRes

    constructor(parcel: Parcel) : this(parcel.readInt())

    // Highest level whose upper bound is not above the value
    private fun getLevel(value: Int): RSSILevel {
        return run {
            var current = RSSILevel.UNUSABLE
            for (i in RSSILevel.values()) {
                // Levels are scanned in declared order, ascending by bound; e.g. -75 passes -90
                // and -80, then stops at -70, giving NOTGOOD, while anything below -90 keeps
                // UNUSABLE.
                if (value < i.upperBound)
                    break
                current = i
            }
            current
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RSSI> {
        override fun createFromParcel(parcel: Parcel): RSSI {
            return RSSI(parcel)
        }

        override fun newArray(size: Int): Array<RSSI?> {
            return arrayOfNulls(size)
        }
    }
}
