/*
 * Holds the last battery level read from the battery level characteristic, exposes it read-only
 * through level, and passes each new reading to updateCallback. Only the level is written to a
 * parcel; the callback is not, so a profile restored from a parcel starts without one.
 */
package com.st.dit.etnablemodule.profiles

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.entities.Characteristic

class EtnaBatteryLevelProfile() : EtnaBLEBaseProfile(){
    var updateCallback: ((Int) -> Unit)? = null

    private var _batteryLevel: Int? = null
    val level: Int?
        get() = _batteryLevel

    override fun clear() {
        _batteryLevel = null
    }

    override fun updateFrom(characteristic: Characteristic) {
        // Characteristics with any other short id are ignored; the comparison ignores case.
        if (!characteristic.shortId.equals(Characteristic.CType.BatteryLevel.id, true)) return
        // A null or empty value also returns early, leaving the stored level unchanged and the
        // callback uncalled.
        val data = characteristic.value?.let {
            if (it.isEmpty()) {
                return
            }
            it
        } ?: return
        // Only the first byte is used; any further bytes are ignored.
        val battery = data[0].toInt()
        _batteryLevel = battery
        updateCallback?.invoke(battery)
    }

    constructor(parcel: Parcel) : this() {
        // -1 marks an unknown level
        _batteryLevel = parcel.readInt().let {
            if (it == -1) {
                null
            } else {
                it
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(_batteryLevel ?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EtnaBatteryLevelProfile> {
        override fun createFromParcel(parcel: Parcel): EtnaBatteryLevelProfile {
            return EtnaBatteryLevelProfile(parcel)
        }

        override fun newArray(size: Int): Array<EtnaBatteryLevelProfile?> {
            return arrayOfNulls(size)
        }
    }

}
