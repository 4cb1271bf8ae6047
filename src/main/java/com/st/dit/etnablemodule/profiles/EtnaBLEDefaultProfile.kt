/*
 * Fallback profile with no state. It ignores characteristic updates and writes nothing to a
 * parcel, so restoring it from a parcel needs no data and gives an identical empty profile.
 */
package com.st.dit.etnablemodule.profiles

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.entities.Characteristic

class EtnaBLEDefaultProfile() : EtnaBLEProfile {
    /**
     * Reads nothing, matching writeToParcel, which writes nothing.
     */
    constructor(parcel: Parcel) : this()

    override fun clear() {
    }

    override fun updateFrom(characteristic: Characteristic) {
        //do nothing
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        //do nothing
    }

    companion object CREATOR : Parcelable.Creator<EtnaBLEDefaultProfile> {
        override fun createFromParcel(parcel: Parcel): EtnaBLEDefaultProfile {
            return EtnaBLEDefaultProfile(parcel)
        }

        override fun newArray(size: Int): Array<EtnaBLEDefaultProfile?> {
            return arrayOfNulls(size)
        }
    }
}
