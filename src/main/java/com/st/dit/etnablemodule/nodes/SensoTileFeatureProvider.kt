/*
 * Decodes feature masks for characteristics of boards that advertise the SENSOR_TILE_BOX type,
 * reusing BaseFeatureProvider's exact-key mask lookup. getFeatureName reaches this provider only
 * for UUIDs not already claimed by the 0001 or 0002 suffix providers.
 */
package com.st.dit.etnablemodule.nodes

import com.st.dit.etnablemodule.entities.BleAdvertiseInfo
import com.st.dit.etnablemodule.entities.Peripheral
import java.util.UUID

class SensoTileFeatureProvider : BaseFeatureProvider() {

    override fun initFeatures() {
        // 0x8000_0000 does not fit an Int literal, so it is written as a Long and narrowed to
        // -2147483648; extractFeatureMask narrows a UUID starting 80000000 to the same negative
        // Int, so the key matches.
        features.put(0x8000_0000L.toInt(), Feature.FFTAmplitude)
        features.put(0x4000_0000, Feature.AudioADPCMSync)
        features.put(0x2000_0000, Feature.Switch)
        features.put(0x1000_0000, Feature.MemsNorm)
        features.put(0x0800_0000, Feature.AudioADPCM)
        features.put(0x0400_0000, Feature.MicLevel)
        features.put(0x0200_0000, Feature.AudioClassification)
        features.put(0x0080_0000, Feature.Acceleration)
        features.put(0x0040_0000, Feature.Gyroscope)
        features.put(0x0020_0000, Feature.Magnetometer)
        features.put(0x0010_0000, Feature.Pressure)
        features.put(0x0008_0000, Feature.Humidity)
        features.put(0x0004_0000, Feature.Temperature)
        features.put(0x0002_0000, Feature.Battery)
        features.put(0x0001_0000, Feature.Temperature)
        features.put(0x0000_4000, Feature.EulerAngle)
        features.put(0x0000_1000, Feature.SDLogging)
        features.put(0x0000_0400, Feature.AccelerationEvent)
        features.put(0x0000_0200, Feature.EventCounter)
        features.put(0x0000_0100, Feature.MemsSensorFusionCompact)
        features.put(0x0000_0080, Feature.MemsSensorFusion)
        // Here MotionIntensity is 0x20 and Compass is 0x40, the reverse of the default table, so
        // the same bit decodes differently depending on the provider.
        features.put(0x0000_0020, Feature.MotionIntensity)
        features.put(0x0000_0040, Feature.Compass)
        features.put(0x0000_0010, Feature.Activity)
        features.put(0x0000_0008, Feature.CarryPosition)
        features.put(0x0000_0002, Feature.MemsGesture)
        features.put(0x0000_0001, Feature.Pedometer)
    }

    /**
     * Claims any UUID once the board type matches; null advertisement data gives false.
     */
    override fun belongTo(uuid: UUID, peripheral: Peripheral): Boolean {
        return peripheral.advertisementData?.stAdvertiseInfo?.boardType == BleAdvertiseInfo.NodeType.SENSOR_TILE_BOX
    }

}
