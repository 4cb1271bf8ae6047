/*
 * Contract for parcelable profiles that reset state and absorb characteristic updates.
 */
package com.st.dit.etnablemodule.profiles

import android.os.Parcelable
import com.st.dit.etnablemodule.entities.Characteristic

interface EtnaBLEProfile : Parcelable{
    fun clear()
    fun updateFrom(characteristic: Characteristic)
}
