/*
 * Keeps the latest health-thermometer readings built from incoming characteristics. updateFrom
 * routes each characteristic by its upper-cased short id to a handler, and the handler decodes the
 * bytes through the injected parser or directly. updateCallback then fires. Measurement and
 * intermediate readings share the parser path, and intermediate readings also widen a running min
 * and max. State is written to and read back from a Parcel in a fixed field order.
 */
package com.st.dit.etnablemodule.profiles.healththermometer

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Descriptor.DType
import com.st.dit.etnablemodule.extensions.customReducer
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile
import com.st.dit.etnablemodule.profiles.MissingMeasurementIntervalException
import com.st.dit.etnablemodule.profiles.MissingTemperatureTypeException
import kotlin.math.max
import kotlin.math.min

class HealthThermometerProfile(
        private val parser: HealthThermometerProfileParser = HealthThermometerProfileParserImpl()
) : EtnaBLEBaseProfile() {

    enum class TempType {
        armpit, body, ear, finger, gastrointestinalTract, mouth, rectum, toe, tympanum;
        /**
         * Codes start at 1, so armpit is 1 and tympanum is 9, and updateFromType matches the first
         * byte against them.
         */
        fun toByte(): Byte = (this.ordinal + 1).toByte()
    }

    var flags: Flags? = null
        private set

    var measurementValue: Float? = null
        internal set

    var timestamp: EtnaDateTime? = null
        private set

    var tempType: TempType? = null
        private set

    var measurementInterval: Int? = null
        private set

    var lowerValue: Int? = null
        private set

    var upperValue: Int? = null
        private set

    /**
     * Running extremes of intermediateTemperature only; measurementValue never changes them.
     */
    var minValue: Float? = null
        private set
    var maxValue: Float? = null
        private set

    /**
     * Parser exceptions
     */
    var parserException: Exception? = null
        private set
    /**
     * Runs after each handled characteristic, but not for unmatched ids.
     */
    var updateCallback: (() -> Unit)? = null

    var intermediateTemperature: Float? = null
        /**
         * The value is stored first so updateMinMaxValue sees it: with min 36.5, max 37.0 and a
         * new 37.2, min stays 36.5 and max becomes 37.2.
         */
        internal set(value) {
            field = value
            minValue = updateMinMaxValue(minValue, ::min)
            maxValue = updateMinMaxValue(maxValue, ::max)
        }

    /**
     * Returns f(new, current) when both exist, the new reading when current is null, and current
     * when the new reading is null.
     */
    private fun updateMinMaxValue(
            v: Float?,
            f: (Float, Float) -> Float
    ): Float? {
        return intermediateTemperature
                ?.let { a -> v?.let { b -> f(a, b) } ?: a }
                ?: v
    }

    /**
     * Lookups use the upper-cased short id, so an entry only matches if its key is upper case.
     */
    private val updateFunctionsMap = hashMapOf<String, (Characteristic) -> Unit>(
            CType.TemperatureMeasurement.id to { c: Characteristic -> updateFromMeasurement(c, true) { measurementValue = it } },
            CType.IntermediateTemperature.id to { c: Characteristic -> updateFromMeasurement(c, false) { intermediateTemperature = it } },
            CType.TemperatureType.id to { c: Characteristic -> updateFromType(c) },
            CType.MeasurementInterval.id to { c: Characteristic -> updateFromInterval(c) }
    )

    override fun updateFrom(characteristic: Characteristic) {
        updateFunctionsMap[characteristic.shortId.toUpperCase()]?.also { function ->
            function(characteristic)
            updateCallback?.invoke()
        }
    }

    /**
     * With forceReplace, timestamp and tempType are overwritten even by null; without it, earlier
     * values survive a parse that lacks them. Flags and parserException are always replaced, so a
     * clean parse clears an old error. A null value changes nothing.
     */
    internal fun updateFromMeasurement(c: Characteristic, forceReplace: Boolean, f: (Float?) -> Unit) {
        c.value?.also {
            with(parser.parse(it)) {
                this@HealthThermometerProfile.timestamp = if (forceReplace) timestamp
                        else timestamp ?: this@HealthThermometerProfile.timestamp
                this@HealthThermometerProfile.tempType = if (forceReplace) tempType
                        else tempType ?: this@HealthThermometerProfile.tempType
                parserException = exception
                this@HealthThermometerProfile.flags = flags
                f(measurementValue)
            }
        }
    }

    private fun updateFromType(c: Characteristic) {
        c.value?.also {
            if (it.isEmpty()) {
                // An empty value records the error and leaves tempType unchanged.
                this.parserException = MissingTemperatureTypeException()
                return
            }
            // An unknown code such as 0 or 10 sets tempType to null.
            this.tempType = TempType.values().firstOrNull { type -> type.toByte() == it[0] }
        }
    }

    private fun updateMeasurementInterval(characteristic: Characteristic) {
        if (characteristic.value != null && characteristic.value!!.count() >= 2) {
            measurementInterval = characteristic.value!!.copyOfRange(0, 2).customReducer().toInt()
        } else {
            parserException = MissingMeasurementIntervalException()
        }
    }

    private fun updateIntervalBounds(c: Characteristic) {
        c.descriptors.firstOrNull { it.shortID.equals(DType.validRange.id, true) }?.also { descriptor ->
            descriptor.value?.also {
                // Bytes 0 to 1 give the lower bound and bytes 2 to 3 give the upper bound; a
                // shorter value leaves both untouched.
                if (it.count() >= 4) {
                    lowerValue = it.copyOfRange(0, 2).customReducer().toInt()
                    upperValue = it.copyOfRange(2, 4).customReducer().toInt()
                }
            }
        }
    }

    private fun updateFromInterval(c: Characteristic) {
        updateMeasurementInterval(c)
        updateIntervalBounds(c)
    }

    companion object CREATOR : Parcelable.Creator<HealthThermometerProfile> {
        override fun createFromParcel(parcel: Parcel): HealthThermometerProfile {
            return HealthThermometerProfile(parcel)
        }

        override fun newArray(size: Int): Array<HealthThermometerProfile?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; flags and parserException are not parceled.
     */
    constructor(parcel: Parcel) : this() {
        measurementValue = parcel.readValue(Float::class.java.classLoader) as? Float
        timestamp = parcel.readParcelable(EtnaDateTime::class.java.classLoader)
        // The -1 written for a null type matches no ordinal, so it reads back as null.
        val typeOrdinal = parcel.readInt()
        tempType = TempType.values().find { it.ordinal == typeOrdinal }
        measurementInterval = parcel.readValue(Int::class.java.classLoader) as? Int
        lowerValue = parcel.readValue(Int::class.java.classLoader) as? Int
        upperValue = parcel.readValue(Int::class.java.classLoader) as? Int
        minValue = parcel.readValue(Float::class.java.classLoader) as? Float
        maxValue = parcel.readValue(Float::class.java.classLoader) as? Float
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(measurementValue)
        parcel.writeParcelable(timestamp, flags)
        parcel.writeInt(tempType?.ordinal ?: -1)
        parcel.writeValue(measurementInterval)
        parcel.writeValue(lowerValue)
        parcel.writeValue(upperValue)
        parcel.writeValue(minValue)
        parcel.writeValue(maxValue)
    }

    override fun clear() {

    }

    override fun describeContents(): Int {
        return 0
    }
}
