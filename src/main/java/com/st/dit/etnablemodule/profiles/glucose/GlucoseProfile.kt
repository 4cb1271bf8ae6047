/*
 * Holds the latest glucose reading, its context record and the device's feature bits, all updated
 * from raw characteristic bytes. updateFrom picks a handler by the characteristic's short id. The
 * measurement handler copies every parsed field into this object. The context handler accepts a
 * record only when its sequence number matches the last measurement's. After any handled update
 * the optional updateCallback runs, and the object can be written to a Parcel and rebuilt from
 * one, carrying only some of its fields.
 */
package com.st.dit.etnablemodule.profiles.glucose

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.extensions.calendar
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile

import java.util.Calendar
import java.util.Date

/**
 * parser and contextParser default to the concrete implementations; any other parser passed in
 * supplies the ReturnType values that the handlers copy.
 */
class GlucoseProfile(parser: GlucoseProfileParser = GlucoseProfileParserImpl(),
                     contextParser: GlucoseContextParser = GlucoseContextParserImpl()) : EtnaBLEBaseProfile() {

    /**
     * Rebuilds instances through the Parcel constructor, which reads the fields back in the order
     * writeToParcel wrote them.
     */
    companion object CREATOR : Parcelable.Creator<GlucoseProfile> {
        override fun createFromParcel(parcel: Parcel): GlucoseProfile {
            return GlucoseProfile(parcel)
        }

        override fun newArray(size: Int): Array<GlucoseProfile?> {
            return arrayOfNulls(size)
        }
    }

    private val logTag: String = GlucoseProfile::class.simpleName!!

    private val parser: GlucoseProfileParser = parser
    private val contextParser: GlucoseContextParser = contextParser

    var flags: Flags? = null
        private set
    var contextFlags: ContextFlags? = null
        private set
    var baseTime: EtnaDateTime? = null
        private set
    var sequenceNumber: Int? = null
        private set
    var offset: Int? = null
        private set
    var concentration: Float? = null
        private set
    var location: SampleLocation? = null
        private set
    var sensorStatus: SensorStatusAnnunciation? = null
        private set
    /**
     * Holds the exception from the most recent parse that was applied, or null; fields decoded
     * before the failure are still kept.
     */
    var parserException: Exception? = null
        private set
    var type: GlucoseType? = null
        private set
    var measurementContext: MeasurementContext? = null
        private set
    var supportedFeature: SupportedFeature? = null
        private set


    /**
     * Runs after every characteristic that matched a handler, even if that parse recorded an
     * exception; it does not run for unknown ids or a null value.
     */
    var updateCallback: (() -> kotlin.Unit)? = null


    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        flags = parcel.readParcelable(Flags::class.java.classLoader)
        contextFlags = parcel.readParcelable(ContextFlags::class.java.classLoader)
        baseTime = parcel.readParcelable(EtnaDateTime::class.java.classLoader)
        offset = parcel.readValue(Int::class.java.classLoader) as? Int
        concentration = parcel.readValue(Float::class.java.classLoader) as? Float
        sensorStatus = parcel.readParcelable(SensorStatusAnnunciation::class.java.classLoader)
        measurementContext = parcel.readParcelable(MeasurementContext::class.java.classLoader)
        supportedFeature = parcel.readParcelable(SupportedFeature::class.java.classLoader)
    }

    override fun updateFrom(characteristic: Characteristic) {

        // The short id is upper-cased before lookup, so only a map key equal to that upper-cased
        // form selects a handler.
        characteristic.value?.also { value ->
            updateFunctionsMap[characteristic.shortId.toUpperCase()]?.also { fn ->
                fn(value)
                updateCallback?.also { it() }
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keep this order in step with the Parcel constructor, because Parcel values are read back by
     * position; writeValue lets a null offset or concentration survive the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(this.flags, flags)
        parcel.writeParcelable(contextFlags, flags)
        parcel.writeParcelable(baseTime, flags)
        parcel.writeValue(offset)
        parcel.writeValue(concentration)
        parcel.writeParcelable(sensorStatus, flags)
        parcel.writeParcelable(measurementContext, flags)
        parcel.writeParcelable(supportedFeature, flags)
    }

    /**
     * Maps each glucose characteristic id to the handler that decodes its bytes; ids not listed
     * here are ignored by updateFrom.
     */
    private val updateFunctionsMap = hashMapOf(
            CType.GlucoseMeasurement.id to ::updateFromMeasurement

            , CType.GlucoseMeasurementContext.id to ::updateFromMeasurementContext
            , CType.GlucoseFeature.id to ::updateSupportedFeature
    )

    /**
     * Overwrites every measurement field, including with null, so nothing from an earlier reading
     * survives a new one.
     */
    private fun updateFromMeasurement(data: ByteArray) {
        parser.parse(data).apply {
            this@GlucoseProfile.flags = this.flags
            this@GlucoseProfile.sequenceNumber = this.sequenceNumber
            this@GlucoseProfile.baseTime = this.baseTime
            this@GlucoseProfile.offset = this.offset
            this@GlucoseProfile.concentration = this.concentration
            this@GlucoseProfile.type = this.type
            this@GlucoseProfile.location = this.location
            this@GlucoseProfile.sensorStatus = this.sensorStatus
            this@GlucoseProfile.parserException = this.parserException
        }
    }

    private fun updateFromMeasurementContext(data: ByteArray) {
        contextParser.parse(data).apply {
            // check the sequence number against the last value we got from the measurement
            if (this.sequenceNumber != this@GlucoseProfile.sequenceNumber) {
                Log.w(logTag, "Discarding context due to mismatching sequence number: M: ${this@GlucoseProfile.sequenceNumber} != C: ${this.sequenceNumber}")
                // A discarded context leaves contextFlags, measurementContext and parserException
                // as they were; a context that arrives before any measurement is discarded unless
                // its own sequence number is also null.
                return@apply
            }
            this@GlucoseProfile.contextFlags = this.contextFlags

            measurementContext = MeasurementContext(
                    extendedFlags = this.extendedFlags,
                    carbohydrateId = this.carbohydrateId,
                    carbohydrate = this.carbohydrate,
                    meal = this.meal,
                    tester = this.tester,
                    health = this.health,
                    medicationId = this.medicationId,
                    exerciseDuration = this.exerciseDuration,
                    exerciseIntensity = this.exerciseIntensity,
                    medication = this.medication,
                    hbA1c = this.hbA1c

            )
            this@GlucoseProfile.parserException = this.parserException
        }
    }

    private fun updateSupportedFeature(data: ByteArray) {

        // The feature value needs two bytes; shorter data leaves the previous supportedFeature
        // unchanged.
        if (data.size < 2) {
            return
        }
        supportedFeature = SupportedFeature(data[0], data[1])

    }

    /**
     * Base time shifted by offset minutes, so a base of 10:00 with offset -30 gives 09:30; the
     * result is null when either value is missing.
     */
    val timestamp: Date? get() {
            baseTime?.let { time ->
                offset?.also {
                    var calendar = time.calendar
                    calendar.add(Calendar.MINUTE, it)
                    return calendar.time
                }
            }
            return null
        }




    override fun clear() {
    }
}
