/*
 * Wraps a single context-flags byte, exposes each bit as a property, and sends it through an
 * Android Parcel as that one byte.
 */
package com.st.dit.etnablemodule.profiles.glucose

import android.os.Parcel
import android.os.Parcelable

data class ContextFlags(val byte: Byte): Parcelable {
	val carbohydrate
		get() = (byte.toInt() and 0x01) != 0x00

	val meal
		get() = (byte.toInt() and 0x02) != 0x00

	val testerHealth
		get() = (byte.toInt() and 0x04) != 0x00

	val exercise
		get() = (byte.toInt() and 0x08) != 0x00

	val medication
		get() = (byte.toInt() and 0x10) != 0x00

	/**
	 * Bit 0x20 set selects liters; clear selects kilograms, so a zero byte reads as kilograms.
	 */
	val medicationValueUnit
		get() = if ((byte.toInt() and 0x20) != 0x00) Unit.liters else Unit.kilograms

	val hbA1c
		get()= (byte.toInt() and 0x40) != 0x00

	/**
	 * 0x80 is the byte's sign bit; toInt sign-extends it, but the mask still tests only that bit.
	 */
	val extendedFlags
		get() = (byte.toInt() and 0x80) != 0x00

	enum class Unit(val symbol: String) {
		kilograms("Kg"),
		liters("L")
	}

	/**
	 * Reads back the one byte that writeToParcel writes, so both sides must stay in step.
	 */
	constructor(parcel: Parcel) : this(
			parcel.readByte()) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeByte(byte)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<ContextFlags> {
		override fun createFromParcel(parcel: Parcel): ContextFlags {
			return ContextFlags(parcel)
		}

		override fun newArray(size: Int): Array<ContextFlags?> {
			return arrayOfNulls(size)
		}
	}
}
