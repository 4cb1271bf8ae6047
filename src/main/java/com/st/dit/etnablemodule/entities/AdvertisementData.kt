/*
 * Carries one BLE advertisement between Android components as a Parcelable, along with its
 * manufacturer entries and optional board info, which serialize themselves through their own
 * CREATORs. writeToParcel and the Parcel constructor use one fixed field order, so they must
 * change together.
 */
package com.st.dit.etnablemodule.entities

import android.os.Parcel
import android.os.Parcelable

class AdvertisementData(val txPowerLevel: Int,
                        val timerInterval: Int,
                        val dataStatus: Int,
                        val advFlags: Int,
                        val manufacturerData: List<AdvertisementManufacturerData>,
                        val stAdvertiseInfo: BleAdvertiseInfo?
): Parcelable {
    /**
     * True only when board info exists and bit 0 of its protocol version is set; for example, 0x03
     * gives true and 0x02 gives false.
     */
    fun isST(): Boolean
        = (stAdvertiseInfo != null) && ((stAdvertiseInfo.protocolVersion.toInt() and 0x01) != 0)

    /**
     * The manufacturer list must come back non-null, but the board info may be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.createTypedArrayList(AdvertisementManufacturerData)!!,
        parcel.readParcelable(BleAdvertiseInfo::class.java.classLoader)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(txPowerLevel)
        parcel.writeInt(timerInterval)
        parcel.writeInt(dataStatus)
        parcel.writeInt(advFlags)
        parcel.writeTypedList(manufacturerData)
        parcel.writeParcelable(stAdvertiseInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdvertisementData> {
        override fun createFromParcel(parcel: Parcel): AdvertisementData {
            return AdvertisementData(parcel)
        }

        override fun newArray(size: Int): Array<AdvertisementData?> {
            return arrayOfNulls(size)
        }
    }
}
