/*
 * Decodes remote-feature masks for characteristics on boards that advertise the NUCLEO type, using
 * the mask lookup from BaseFeatureProvider.
 */
package com.st.dit.etnablemodule.nodes

import com.st.dit.etnablemodule.entities.BleAdvertiseInfo
import com.st.dit.etnablemodule.entities.Peripheral
import java.util.UUID

class NucleoRemoteFeatureProvider : BaseFeatureProvider() {

    override fun initFeatures() {
        features.put(0x2000_0000, Feature.RemoteFeatureSwitch)
        features.put(0x0010_0000, Feature.RemoteFeaturePressure)
        features.put(0x0008_0000, Feature.RemoteFeatureHumidity)
        features.put(0x0004_0000, Feature.RemoteFeatureTemperature)
    }

    /**
     * Ignores the UUID; missing advertisement data or advertise info compares as null and returns
     * false.
     */
    override fun belongTo(uuid: UUID, peripheral: Peripheral): Boolean {
        return peripheral.advertisementData?.stAdvertiseInfo?.boardType == BleAdvertiseInfo.NodeType.NUCLEO
    }
}
