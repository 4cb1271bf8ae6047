/*
 * Decodes one flags byte into a temperature unit and two presence bits, and round-trips that byte
 * through a Parcel so the decoded values are rebuilt on read.
 */
package com.st.dit.etnablemodule.profiles.healththermometer

import android.os.Parcel
import android.os.Parcelable

data class Flags(private val data: Byte) : Parcelable {


    enum class Unit(val symbol: String) {
        celsius("°C"), fahrenheit("°F");
    }


    /**
     * Bit 0 picks the unit: 0x05 gives fahrenheit and 0x04 gives celsius.
     */
    val temperatureUnit = if ((data.toInt() and 1) != 0) {
        Unit.fahrenheit
    } else {
        Unit.celsius
    }

    /**
     * Bits 1 and 2 become booleans, and higher bits are ignored.
     */
    val timestamp = (data.toInt() and 2) != 0

    val temperatureType = (data.toInt() and 4) != 0


    constructor(parcel: Parcel) : this(
            parcel.readByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Flags> {
        override fun createFromParcel(parcel: Parcel): Flags {
            return Flags(parcel)
        }

        override fun newArray(size: Int): Array<Flags?> {
            return arrayOfNulls(size)
        }
    }
}
