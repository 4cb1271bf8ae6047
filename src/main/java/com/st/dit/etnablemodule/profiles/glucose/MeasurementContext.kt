/*
 * Holds the optional fields of a glucose measurement context and carries them across Android
 * parcels. writeToParcel and the Parcel constructor must list the fields in the same order,
 * because a parcel is read back by position. Enum fields travel as their ordinal. Other nullable
 * values go through writeValue and readValue, so a null one comes back as null.
 */
package com.st.dit.etnablemodule.profiles.glucose

import android.os.Parcel
import android.os.Parcelable

/**
 * Every field is nullable and defaults to null, so a context can be built with only the values
 * that are known.
 */
class MeasurementContext(
        var extendedFlags: ByteArray? = null,
        var carbohydrateId: CarbohydrateId? = null,
        var carbohydrate: Float? = null,
        var meal: Meal? = null,
        var tester: Tester? = null,
        var health: Health? = null,
        var exerciseDuration: Int? = null,
        var exerciseIntensity: Int? = null,
        var medicationId: MedicationId? = null,
        var medication: Float? = null,
        var hbA1c: Float? = null) : Parcelable {


    // Enum fields are written as their ordinal, or -1 when null
    constructor(parcel: Parcel) : this(
            parcel.createByteArray(),
            parcel.readInt().let { if (it >= 0) CarbohydrateId.values()[it] else null },
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readInt().let { if (it >= 0) Meal.values()[it] else null },
            parcel.readInt().let { if (it >= 0) Tester.values()[it] else null },
            parcel.readInt().let { if (it >= 0) Health.values()[it] else null },
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readInt().let { if (it >= 0) MedicationId.values()[it] else null },
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(extendedFlags)
        // -1 marks null. Any non-negative value is read back as values()[ordinal], so the reader
        // picks the constant by its declaration order; ordinal 2, for example, becomes the third
        // CarbohydrateId.
        parcel.writeInt(carbohydrateId?.ordinal ?: -1)
        // writeValue stores a type tag with the value, so a null Float comes back as null rather
        // than 0, and the reader's as? cast gets a Float back.
        parcel.writeValue(carbohydrate)
        parcel.writeInt(meal?.ordinal ?: -1)
        parcel.writeInt(tester?.ordinal ?: -1)
        parcel.writeInt(health?.ordinal ?: -1)
        parcel.writeValue(exerciseDuration)
        parcel.writeValue(exerciseIntensity)
        parcel.writeInt(medicationId?.ordinal ?: -1)
        parcel.writeValue(medication)
        parcel.writeValue(hbA1c)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MeasurementContext> {
        override fun createFromParcel(parcel: Parcel): MeasurementContext {
            return MeasurementContext(parcel)
        }

        override fun newArray(size: Int): Array<MeasurementContext?> {
            return arrayOfNulls(size)
        }
    }
}
