/*
 * Holds one GATT descriptor's full id, short id and raw value, and parcels them in that order. The
 * owning characteristic is a lateinit back-reference that is not parcelled; Characteristic sets it
 * when it reads or adds descriptors.
 */
package com.st.dit.etnablemodule.entities

import android.os.Parcel
import android.os.Parcelable

class Descriptor(
    val id: String,
    val shortID: String,
    var value: ByteArray?
) : Parcelable {

    lateinit var characteristic: Characteristic

    /**
     * Uses the one id for both id and shortID, for callers with no separate short form.
     */
    constructor(id: String, value: ByteArray?) : this(id, id, value)

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createByteArray()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortID)
        parcel.writeByteArray(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Descriptor> {
        override fun createFromParcel(parcel: Parcel): Descriptor {
            return Descriptor(parcel)
        }

        override fun newArray(size: Int): Array<Descriptor?> {
            return arrayOfNulls(size)
        }
    }

    enum class DType(val id: String) {
        // General Descriptors
        validRange("2906");
    }
}
