/*
 * Stores the transmit and receive PHY of a connection as two enum values and parcels each as its
 * ordinal. findBy maps a 1-based PHY number to an enum value.
 */
package com.st.dit.etnablemodule.entities

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
class Phy(val tx: Value, val rx: Value): Parcelable {
    /**
     * Reads tx then rx, matching the write order.
     */
    constructor(parcel: Parcel) : this(
        readValue(parcel.readInt()),
        readValue(parcel.readInt())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tx.ordinal)
        parcel.writeInt(rx.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Phy> {

        /**
         * An ordinal that matches no Value throws on !!.
         */
        private fun readValue(ordinal: Int) = Value.values()
            .firstOrNull { it.ordinal == ordinal }!!

        override fun createFromParcel(parcel: Parcel): Phy {
            return Phy(parcel)
        }

        override fun newArray(size: Int): Array<Phy?> {
            return arrayOfNulls(size)
        }
    }

    enum class Value(val label: String) {
        PHY1("1M"), PHY2("2M");

        companion object {
            /**
             * Numbers are 1-based: 1 gives PHY1, 2 gives PHY2, and any other number gives null.
             */
            fun findBy(value: Int) = Value.values().find { it.ordinal == value - 1 }
        }
    }
}
