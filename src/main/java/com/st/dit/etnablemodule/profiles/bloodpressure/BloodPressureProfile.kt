/*
 * Holds the latest blood pressure readings from a device and keeps them across Android parcels.
 * updateFrom picks a path by the characteristic's short ID. Measurement and intermediate cuff
 * pressure bytes go through the injected parser, and its result overwrites the shared fields.
 * Feature bytes build a SupportedFeature instead. After any update with a non-null value, the
 * optional updateCallback runs so a listener can read the properties. writeToParcel and the Parcel
 * constructor must keep the same field order, or a restored profile gets fields swapped.
 */
package com.st.dit.etnablemodule.profiles.bloodpressure

import android.os.Parcel
import android.os.Parcelable
import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseProfile

class BloodPressureProfile(
    private val parser: BloodPressureMeasurementProfileParser = BloodPressureMeasurementProfileParserImpl()
) : EtnaBLEBaseProfile() {

    /**
     * Set from every parser result and from a failed feature parse. It is not written to the
     * parcel, so a profile rebuilt from a parcel has it null.
     */
    var parserException: Exception? = null
        private set

    /**
     * Runs at the end of every updateFrom call whose characteristic had a value, even when the
     * short ID matched none of the three branches. It is not parceled.
     */
    var updateCallback: (() -> kotlin.Unit)? = null
    /**
     * Starts with every bit clear, meaning mmHg and no optional fields, until the first parse
     * replaces it.
     */
    var flags = Flags(0x00)
        private set
    var bloodPressureMeasurement: BloodPressureMeasurement? = null
        private set
    var timestamp: EtnaDateTime? = null
        private set
    var pulseRate: Float? = null
        private set
    var userID: Int? = null
        private set
    var measurementStatus: MeasurementStatus? = null
        private set
    var intermediateCuffPressure: IntermediateCuffPressure? = null
        private set

    var supportedFeature: SupportedFeature? = null
        private set

    /**
     * Reads in exactly the order writeToParcel writes. pulseRate and userID go through readValue
     * and writeValue so that a null survives the round trip, and the as? cast turns a null slot
     * into null.
     */
    constructor(parcel: Parcel) : this() {
        flags = Flags(parcel.readByte())
        bloodPressureMeasurement = parcel.readParcelable(BloodPressureMeasurement::class.java.classLoader)
        timestamp = parcel.readParcelable(EtnaDateTime::class.java.classLoader)
        pulseRate = parcel.readValue(Float::class.java.classLoader) as? Float
        userID = parcel.readValue(Int::class.java.classLoader) as? Int
        measurementStatus = parcel.readParcelable(MeasurementStatus::class.java.classLoader)
        intermediateCuffPressure = parcel.readParcelable(IntermediateCuffPressure::class.java.classLoader)
        supportedFeature = parcel.readParcelable(SupportedFeature::class.java.classLoader)
    }

    override fun updateFrom(characteristic: Characteristic) {
        // A characteristic without a value returns here, so no field changes and the callback is
        // not called.
        val data = characteristic.value ?: return
        // Short IDs are compared ignoring case in all three branches.
        if(characteristic.shortId.equals(Characteristic.CType.BloodPressureMeasurement.id, true)) {
            update(data) { systolic, diastolic, meanArterialPressure ->
                bloodPressureMeasurement =
                    BloodPressureMeasurement(systolic, diastolic, meanArterialPressure)
            }
        } else if(characteristic.shortId.equals(Characteristic.CType.IntermediateCuffPressure.id,true)) {
            // The cuff pressure path reuses the measurement parser. Its current pressure is taken
            // from the parser's systolic slot, and the diastolic and mean values are dropped.
            update(data) { current, _, _ -> intermediateCuffPressure = IntermediateCuffPressure(current) }
        } else if(characteristic.shortId.equals(Characteristic.CType.BloodPressureFeature.id, ignoreCase = true)) {
            updateSupportedFeature(data)
        }

        updateCallback?.invoke()
    }

    /**
     * Both the measurement and the cuff pressure notifications overwrite the shared flags,
     * timestamp, pulse rate, user ID and status. parserException is replaced with the latest parse's
     * exception, which may be null.
     */
    private fun update(bytes : ByteArray, onParsed: (systolic: Float?, diastolic: Float?, meanArterialPressure: Float?) -> kotlin.Unit) {
        parser.parse(bytes)
            .let {
                flags = it.flags
                timestamp = it.timestamp
                pulseRate = it.pulseRate
                userID = it.userID
                measurementStatus = it.measurementStatus
                parserException = it.exception

                onParsed(it.systolic, it.diastolic, it.meanArterialPressure)
            }
    }

    /**
     * If the SupportedFeature constructor throws, the previous supportedFeature is kept and the
     * exception is recorded. On success, parserException is left as it was.
     */
    private fun updateSupportedFeature(bytes: ByteArray) {
        try {
            supportedFeature = SupportedFeature(bytes)
        } catch (e: Exception) {
            parserException = e
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // this.flags is the profile's Flags object. The parameter flags is the Parcelable write
        // flag, which is passed on to the nested writeParcelable calls.
        parcel.writeByte(this.flags.toByte())
        parcel.writeParcelable(bloodPressureMeasurement, flags)
        parcel.writeParcelable(timestamp, flags)
        parcel.writeValue(pulseRate)
        parcel.writeValue(userID)
        parcel.writeParcelable(measurementStatus, flags)
        parcel.writeParcelable(intermediateCuffPressure, flags)
        parcel.writeParcelable(supportedFeature, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Decodes the low five bits of the flags byte. For example, 0x05 gives kPa with pulse rate
     * present, and timestamp, user ID and status absent.
     */
    class Flags(flags: Byte) {
        val unit: Unit = if ((flags.toInt() and 0x01) != 0) { Unit.kPa } else { Unit.mmHg }
        val timestampSupported: Boolean = (flags.toInt() and 0x02) != 0
        val pulseRateSupported: Boolean = (flags.toInt() and 0x04) != 0
        val userIDSupported: Boolean = (flags.toInt() and 0x08) != 0
        val measurementStatusSupported: Boolean = (flags.toInt() and 0x10) != 0

        /**
         * Rebuilds the byte from the decoded fields, so bits 5 to 7 of the source byte are lost:
         * Flags(0xE5.toByte()).toByte() returns 0x05.
         */
        fun toByte(): Byte {
            var data = 0
            data = data or if (unit == Unit.kPa) 1 else 0
            data = data or if (timestampSupported) 2 else 0
            data = data or if (pulseRateSupported) 4 else 0
            data = data or if (userIDSupported) 8 else 0
            data = data or if (measurementStatusSupported) 16 else 0
            return data.toByte()
        }

    }
    enum class Unit {
        mmHg, kPa
    }
    data class BloodPressureMeasurement(
        val systolic: Float?,
        val diastolic: Float?,
        val meanArterialPressure: Float?
    ) : Parcelable {
        /**
         * Reads the three values in the order writeToParcel writes them. readValue keeps a missing
         * value as null rather than zero.
         */
        constructor(parcel: Parcel) : this(
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(systolic)
            parcel.writeValue(diastolic)
            parcel.writeValue(meanArterialPressure)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<BloodPressureMeasurement> {
            override fun createFromParcel(parcel: Parcel): BloodPressureMeasurement {
                return BloodPressureMeasurement(parcel)
            }

            override fun newArray(size: Int): Array<BloodPressureMeasurement?> {
                return arrayOfNulls(size)
            }
        }
    }
    /**
     * Holds only the current cuff pressure reported while a measurement is in progress.
     */
    data class IntermediateCuffPressure(
        val current: Float?
    ) : Parcelable {

        constructor(parcel: Parcel) : this(
            parcel.readValue(Float::class.java.classLoader) as? Float
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(current)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<IntermediateCuffPressure> {
            override fun createFromParcel(parcel: Parcel): IntermediateCuffPressure {
                return IntermediateCuffPressure(parcel)
            }

            override fun newArray(size: Int): Array<IntermediateCuffPressure?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Android uses this creator to rebuild a profile through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<BloodPressureProfile> {
        override fun createFromParcel(parcel: Parcel): BloodPressureProfile {
            return BloodPressureProfile(parcel)
        }

        override fun newArray(size: Int): Array<BloodPressureProfile?> {
            return arrayOfNulls(size)
        }
    }

    override fun clear() {
    }
}
