/*
 * Parcelable record of a manufacturer id, an optional name and an undefined flag, written and read
 * in that order. icon resolves a drawable resource by finding the Manufacturers constant whose id
 * equals this id.
 */
package com.st.dit.etnablemodule.entities

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.R
import kotlin.LazyThreadSafetyMode

class Manufacturer(
    val id: String,
    val name: String?,
    val isUndefined: Boolean
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeByte(if (isUndefined) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Computed once on first access without locking, so it is meant for one thread; the comparison
     * is exact, so id "004C" yields Apple's drawable but "004c" or an unknown id yields null.
     */
    val icon by lazy(LazyThreadSafetyMode.NONE) {
        Manufacturers.values()
            .filter { it.id == id }
            .map { it.iconRes }
            .firstOrNull()
    }

    enum class Manufacturers(val id: String, val iconRes: Int) {
        Microsoft("0006", R.drawable.ic_microsoft_logo),
        Apple("004C", R.drawable.ic_apple_logo_svgrepo_com),
        STM("0030", R.drawable.ic_st_microelectronics),
        SAMSUNG("02DE", R.drawable.ic_samsung)
    }

    companion object CREATOR : Parcelable.Creator<Manufacturer> {
        override fun createFromParcel(parcel: Parcel): Manufacturer {
            return Manufacturer(parcel)
        }

        override fun newArray(size: Int): Array<Manufacturer?> {
            return arrayOfNulls(size)
        }
    }
}
