/*
 * Contract for decoding measurement bytes into flags plus an optional timestamp, value,
 * temperature type and error, which HealthThermometerProfile copies into its fields.
 */
package com.st.dit.etnablemodule.profiles.healththermometer

import com.st.dit.etnablemodule.common.EtnaDateTime

interface HealthThermometerProfileParser {

    class ReturnType(
            var flags: Flags
    ) {
        var timestamp: EtnaDateTime? = null
        var measurementValue: Float? = null
        var tempType: HealthThermometerProfile.TempType? = null
        var exception: Exception? = null
    }

    fun parse(data: ByteArray): ReturnType

}
