/*
 * Decodes extended feature characteristics, whose UUIDs end in the 0002 common suffix, by exact
 * lookup of the whole UUID in a map built once at construction. Unlike the mask providers, one
 * characteristic UUID names exactly one Feature.
 */
package com.st.dit.etnablemodule.nodes

import com.st.dit.etnablemodule.entities.Peripheral
import java.util.HashMap
import java.util.UUID

class ExtendendFeatureMapProvider : FeatureProvider {
    private val EXTENDED_FEATURE_COMMON_UUID = "0002${BLENodeDefines.COMMON_CHAR_UUID}"

    private val features = HashMap<UUID, Feature>()

    /**
     * Kotlin runs property initialisers and init blocks in textual order, so
     * EXTENDED_FEATURE_COMMON_UUID is already set here; moving this block above that property
     * would leave it uninitialised when the builder reads it.
     */
    init {
        features[buildExtendedFeatureCharacteristics(0x01)] = Feature.AudioOpus
        features[buildExtendedFeatureCharacteristics(0x02)] = Feature.AudioOpusConf
        features[buildExtendedFeatureCharacteristics(0x03)] = Feature.AudioClassification
        features[buildExtendedFeatureCharacteristics(0x04)] = Feature.AILogging
        features[buildExtendedFeatureCharacteristics(0x05)] = Feature.FFTAmplitude
        features[buildExtendedFeatureCharacteristics(0x06)] = Feature.MotorTimeParameter
        features[buildExtendedFeatureCharacteristics(0x07)] = Feature.PredictiveSpeedStatus
        features[buildExtendedFeatureCharacteristics(0x08)] = Feature.PredictiveAccelerationStatus
        features[buildExtendedFeatureCharacteristics(0x09)] = Feature.PredictiveFrequencyDomainStatus
        features[buildExtendedFeatureCharacteristics(0x0A)] = Feature.MotionAlgorithm
        features[buildExtendedFeatureCharacteristics(0x0D)] = Feature.EulerAngle
        features[buildExtendedFeatureCharacteristics(0x0E)] = Feature.FitnessActivity
        features[buildExtendedFeatureCharacteristics(0x0F)] = Feature.MachineLearningCore
        features[buildExtendedFeatureCharacteristics(0x10)] = Feature.FiniteStateMachine
        features[buildExtendedFeatureCharacteristics(0x11)] = Feature.HSDataLogConfig
    }

    override fun belongTo(uuid: UUID, peripheral: Peripheral): Boolean = uuid.toString().endsWith(EXTENDED_FEATURE_COMMON_UUID)

    /**
     * Any header not put in the map, and any UUID with other trailing groups, returns null.
     */
    override fun getFeature(uuid: UUID): Feature? = features[uuid]

    /**
     * Header 0x0D becomes 0000000D-0002-11e1-ac36-0002a5d5c51b; the uppercase hex is harmless
     * because UUID equality compares the parsed bits.
     */
    private fun buildExtendedFeatureCharacteristics(header: Long): UUID {
        val strHeader = String.format("%08X-$EXTENDED_FEATURE_COMMON_UUID", header)
        return UUID.fromString(strHeader)
    }
}
