/*
 * Defines the measurement parser contract: parse turns raw bytes into a ReturnType, a mutable
 * holder that GlucoseProfile copies field by field.
 */
package com.st.dit.etnablemodule.profiles.glucose

import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.profiles.EtnaBLEBaseParser

abstract class GlucoseProfileParser : EtnaBLEBaseParser<GlucoseProfileParser.ReturnType>() {

    /**
     * Any field may stay null when its part of the data is absent or parsing stopped early.
     */
    class ReturnType {
        var flags: Flags? = null
        var sequenceNumber: Int? = null
        var baseTime: EtnaDateTime? = null
        var offset: Int? = null
        var concentration: Float? = null
        var location: SampleLocation? = null
        var type: GlucoseType? = null
        var sensorStatus: SensorStatusAnnunciation? = null
        var parserException: Exception? = null
    }

}
