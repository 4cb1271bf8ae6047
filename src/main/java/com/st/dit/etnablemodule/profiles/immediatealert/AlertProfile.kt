/*
 * Holds the alert level of an immediate-alert profile, updating it from an AlertLevel
 * characteristic and carrying it across a Parcel as the level's ordinal.
 */
package com.st.dit.etnablemodule.profiles.immediatealert

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile

class AlertProfile() : EtnaBLEBaseProfile() {
    var level: Level? = null

    constructor(parcel: Parcel) : this() {
        val alertLevelVal = parcel.readInt()
        // A stored -1 matches no ordinal, so a parcel written with no level reads back as null.
        this.level = Level.values().find { it.ordinal == alertLevelVal }
    }

    override fun updateFrom(characteristic: Characteristic) {
        if (characteristic.shortId.toUpperCase() == Characteristic.CType.AlertLevel.id
            && characteristic.value != null && characteristic.value!!.isNotEmpty()) {
            // The first byte picks the level by ordinal; a byte outside 0..2 leaves the previous
            // level unchanged.
            this.level = Level.values().find { it.ordinal == characteristic.value!![0].toInt() } ?: this.level
        }
    }

    override fun clear() {
        level = null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(level?.ordinal ?: -1)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AlertProfile> {
        override fun createFromParcel(parcel: Parcel): AlertProfile = AlertProfile(parcel)

        override fun newArray(size: Int): Array<AlertProfile?> = arrayOfNulls(size)
    }

    enum class Level {
        NoAlert,
        MildAlert,
        HighAlter
    }
}
