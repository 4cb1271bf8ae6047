/*
 * Decodes a measurement flags byte bit by bit into booleans and a unit, and carries it through an
 * Android Parcel as that single byte.
 */
package com.st.dit.etnablemodule.profiles.glucose

import android.os.Parcel
import android.os.Parcelable

data class Flags(val byte: Byte): Parcelable {
	/**
	 * Masking after toInt keeps only the tested bit, so a negative byte still gives the right
	 * answer.
	 */
	val timeOffset
		get() = (byte.toInt() and 0x01) != 0x00

	val concentration
		get() = (byte.toInt() and 0x02) != 0x00

	/**
	 * Bit 0x04 set selects mol/L; clear selects kg/L, so a zero byte reads as kg.
	 */
	val unit
		get() = if ((byte.toInt() and 0x04) != 0x00) com.st.dit.etnablemodule.profiles.glucose.Unit.mol else com.st.dit.etnablemodule.profiles.glucose.Unit.kg

	val sensorStatus
		get() = (byte.toInt() and 0x08) != 0x00

	val measurementContext
		get() = (byte.toInt() and 0x10) != 0x00

	enum class Unit(val symbol: String) {
		kg("kg/Ltr"),
		mol("mol/L")
	}

	constructor(parcel: Parcel) : this(
			parcel.readByte()) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeByte(byte)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Named CREATOR so Android can find it as this Parcelable's factory.
	 */
	companion object CREATOR : Parcelable.Creator<Flags> {
		override fun createFromParcel(parcel: Parcel): Flags {
			return Flags(parcel)
		}

		override fun newArray(size: Int): Array<Flags?> {
			return arrayOfNulls(size)
		}
	}
}
