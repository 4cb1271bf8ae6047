/*
 * Declares how a raw Blood Pressure Measurement payload becomes a ReturnType, where absent fields
 * stay null and a parsing failure is stored in exception instead of being thrown.
 */
package com.st.dit.etnablemodule.profiles.bloodpressure

import com.st.dit.etnablemodule.common.EtnaDateTime

/**
 * Parse the value stored in the Blood Pressure Measurement GATT profile.
 */
interface BloodPressureMeasurementProfileParser {
    fun parse(data: ByteArray): ReturnType

    /**
     * Fields decoded before a failure keep their values.
     */
    data class ReturnType(
            var flags: BloodPressureProfile.Flags = BloodPressureProfile.Flags(0),

            var systolic: Float? = null,
            var diastolic: Float? = null,
            var meanArterialPressure: Float? = null,

            var timestamp: EtnaDateTime? = null,
            var pulseRate: Float? = null,
            var userID: Int? = null,

            var measurementStatus: MeasurementStatus? = null,

            var exception: Exception? = null
    )
}
