/*
 * Resolves BLE characteristics to feature ids, and recognises known services by a fixed UUID
 * suffix. getFeatureName asks each FeatureProvider in turn whether it claims the characteristic
 * and returns the first claimant's answer, so the provider order decides which table decodes a
 * UUID.
 */
package com.st.dit.etnablemodule.nodes

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service
import java.util.UUID

class BLENodeDefines {
    companion object {
        val COMMON_SERVICES_UUID = "-11e1-9ab4-0002a5d5c51b"
        /**
         * Matches the whole id, for example 00000000-0003-11e1-9ab4-0002a5d5c51b; only the
         * four-digit group may vary, and the suffix must be lowercase.
         */
        private val SERVICE_UUID_FORMAT = Regex("00000000-[0-9a-fA-F]{4}$COMMON_SERVICES_UUID")

        val COMMON_CHAR_UUID = "-11e1-ac36-0002a5d5c51b"

        fun isKnownService(service: Service): Boolean {
            return SERVICE_UUID_FORMAT.matches(service.id)
        }
    }

    class FeatureCharacteristic(
            private val defaultMaskFeatureProvider: FeatureProvider = DefaultMaskFeatureProvider(),
            private val sensorTileFeatureProvider: FeatureProvider = SensoTileFeatureProvider(),
            private val nucleoRemoteFeatureProvider: FeatureProvider = NucleoRemoteFeatureProvider(),
            private val extendendFeatureMapProvider: FeatureProvider = ExtendendFeatureMapProvider()) {

        fun getFeatureName(c: Characteristic, peripheral: Peripheral): String? {
            val uuid = UUID.fromString(c.id)
            // Stops at the first provider whose belongTo is true; if that provider's table has no
            // entry, the result is null and later providers are not tried.
            return if (defaultMaskFeatureProvider.belongTo(uuid, peripheral))
                defaultMaskFeatureProvider.getFeature(uuid)?.id
            else if (extendendFeatureMapProvider.belongTo(uuid, peripheral))
                extendendFeatureMapProvider.getFeature(uuid)?.id
            else if (sensorTileFeatureProvider.belongTo(uuid, peripheral))
                sensorTileFeatureProvider.getFeature(uuid)?.id
            else if (nucleoRemoteFeatureProvider.belongTo(uuid, peripheral))
                nucleoRemoteFeatureProvider.getFeature(uuid)?.id
            else null
        }

    }
}
