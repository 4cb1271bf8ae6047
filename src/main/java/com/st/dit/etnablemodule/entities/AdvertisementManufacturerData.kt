/*
 * Pairs a string id with an optional raw byte payload so it can pass through a Parcel.
 * AdvertisementData writes lists of these with writeTypedList and rebuilds them through CREATOR.
 */
package com.st.dit.etnablemodule.entities

import android.os.Parcel
import android.os.Parcelable

class AdvertisementManufacturerData(val id: String, val data: ByteArray?) : Parcelable {
    /**
     * The id must read back as non-null, while a null payload round-trips as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createByteArray()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByteArray(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdvertisementManufacturerData> {
        override fun createFromParcel(parcel: Parcel): AdvertisementManufacturerData {
            return AdvertisementManufacturerData(parcel)
        }

        override fun newArray(size: Int): Array<AdvertisementManufacturerData?> {
            return arrayOfNulls(size)
        }
    }
}
