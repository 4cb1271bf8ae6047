/*
 * Decodes standard feature characteristics whose UUID ends in the 0001 common suffix, mapping the
 * 32-bit mask in the first UUID group to a Feature.
 */
package com.st.dit.etnablemodule.nodes

import com.st.dit.etnablemodule.entities.Peripheral
import java.util.UUID

class DefaultMaskFeatureProvider : BaseFeatureProvider() {
    private val BASE_FEATURE_COMMON_UUID = "0001${BLENodeDefines.COMMON_CHAR_UUID}"

    /**
     * Runs from BaseFeatureProvider's constructor, before this class's own properties are set, so
     * it must not read BASE_FEATURE_COMMON_UUID. Lookup is by exact key: 00800000-0001-... gives
     * Acceleration, but a mask with two bits set, such as 00C00000, matches no key and gives null.
     */
    override fun initFeatures() {
        features.put(0x4000_0000, Feature.AudioADPCMSync)
        features.put(0x2000_0000, Feature.Switch)
        features.put(0x1000_0000, Feature.DirectionOfArrival)
        features.put(0x0800_0000, Feature.AudioADPCM)
        features.put(0x0400_0000, Feature.MicLevel)
        features.put(0x0200_0000, Feature.Proximity)
        features.put(0x0100_0000, Feature.Luminosity)
        features.put(0x0080_0000, Feature.Acceleration)
        features.put(0x0040_0000, Feature.Gyroscope)
        features.put(0x0020_0000, Feature.Magnetometer)
        features.put(0x0010_0000, Feature.Pressure)
        features.put(0x0008_0000, Feature.Humidity)
        features.put(0x0004_0000, Feature.Temperature)
        features.put(0x0002_0000, Feature.Battery)
        // Both this bit and 0x0004_0000 decode to Temperature.
        features.put(0x0001_0000, Feature.Temperature)
        features.put(0x0000_8000, Feature.COSensor)
        features.put(0x0000_1000, Feature.SDLogging)
        features.put(0x0000_0800, Feature.Beamforming)
        features.put(0x0000_0400, Feature.AccelerationEvent)
        features.put(0x0000_0200, Feature.FreeFall)
        features.put(0x0000_0100, Feature.MemsSensorFusionCompact)
        features.put(0x0000_0080, Feature.MemsSensorFusion)
        features.put(0x0000_0040, Feature.MotionIntensity)
        features.put(0x0000_0020, Feature.Compass)
        features.put(0x0000_0010, Feature.Activity)
        features.put(0x0000_0008, Feature.CarryPosition)
        features.put(0x0000_0004, Feature.ProximityGesture)
        features.put(0x0000_0002, Feature.MemsGesture)
        features.put(0x0000_0001, Feature.Pedometer)
    }

    /**
     * UUID.toString yields lowercase hex, which matches the lowercase suffix constant.
     */
    override fun belongTo(uuid: UUID, peripheral: Peripheral): Boolean = uuid.toString().endsWith(BASE_FEATURE_COMMON_UUID)
}
