/*
 * Turns BLE connection, service-selection and service-discovery callbacks into analytics events.
 * Each event is an id plus a string-to-string property map, sent to the application-wide analytics
 * manager. Peripheral context (name, board type) is built first, and service, characteristic and
 * feature details are added to the same map. The strings in the two private enums are exactly what
 * the analytics backend receives.
 */
package com.st.dit.stbletoolbox.analytics

import com.st.dit.etnablemodule.entities.Peripheral
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.nodes.BLENodeDefines
import com.st.dit.etnablemodule.services.BLEAnalytics
import com.st.dit.stbletoolbox.BLEApplication

class ApplicationBLEAnalytics : BLEAnalytics {
    override fun trackConnection(peripheral: Peripheral) {
        val properties = prepareContextForPeripheral(peripheral)
        BLEApplication.instance.applicationStore.analyticsManager.trackEvent(Events.DidConnect.id, properties)
    }

    override fun trackServiceSelection(peripheral: Peripheral, service: Service) {
        // The map starts from the peripheral context, so a selection event carries the name and
        // board type next to the service fields.
        val properties = prepareContextForPeripheral(peripheral).apply {
            put(PropertyKeys.ServiceID.id, service.id)
            service.name?.let { serviceName ->
                put(PropertyKeys.ServiceName.id, serviceName)
            }
            addCharacteristicContext(service)
        }
        // Feature names are looked up only for services that BLENodeDefines recognises.
        // Characteristics with no feature name are skipped, and two matches give "A, B".
        if (BLENodeDefines.isKnownService(service)) {
            val features = mutableListOf<String>()
            val extractFeature = BLENodeDefines.FeatureCharacteristic()
            service.characteristics.forEach { characteristic ->
                val feature = extractFeature.getFeatureName(characteristic, peripheral)
                if (feature != null) {
                    features.add(feature)
                }
            }
            if (features.size > 0) {
                properties[PropertyKeys.FeaturesName.id] = features.joinToString(", ")
            }
        }
        BLEApplication.instance.applicationStore.analyticsManager.trackEvent(Events.DidServiceSelection.id, properties)
    }

    override fun trackServicesDiscover(peripheral: Peripheral, services: List<Service>?) {
        // Falls back to the peripheral's own services when none are passed. All ids build up under
        // the one ServiceID key, so services X and Y yield "X, Y". An empty list sends an event
        // with no properties.
        val properties = HashMap<String, String>().apply {
            (services ?: peripheral.services).forEach { service ->
                put(PropertyKeys.ServiceID.id, get(PropertyKeys.ServiceID.id)?.let { "$it, ${service.id}" } ?: service.id)
            }
        }
        BLEApplication.instance.applicationStore.analyticsManager.trackEvent(Events.DidDiscoverServices.id, properties)
    }

    private fun prepareContextForPeripheral(peripheral: Peripheral): HashMap<String, String> {
        val properties = HashMap<String, String>()
        // Blank names are dropped. The board type is recorded only when the advertisement data,
        // its ST info and the board type are all present.
        peripheral.name?.let { peripheralName ->
            peripheralName.takeIf { it.isNotBlank() }?.let {
                properties[PropertyKeys.PeripheralName.id] = it
            }
        }
        peripheral.advertisementData?.let {
            it.stAdvertiseInfo?.let {
                it.boardType?.let {
                    properties[PropertyKeys.BoardType.id] = it.name
                }
            }
        }
        return properties
    }

    private fun HashMap<String, String>.addCharacteristicContext(service: Service) {
        // The id key is written only for a non-empty list. The name key is always written and
        // holds an empty string when no characteristic has a name.
        if (service.characteristics.size > 0) {
            this[PropertyKeys.CharacteristicsId.id] = service.characteristics.joinToString(", ") {
                it.id
            }
        }
        val namedCharacteristics = service.characteristics.filterNot { it.name.isNullOrEmpty() }
        this[PropertyKeys.CharacteristicsName.id] = namedCharacteristics.joinToString(", ") {
            // The filter above removed null and empty names, so this !! cannot throw.
            it.name!!
        }
    }

    private enum class PropertyKeys(val id: String) {
        PeripheralName("Peripheral name"),
        ServiceID("Service identifier"),
        ServiceName("Service name"),
        CharacteristicsId("Characteristics id"),
        CharacteristicsName("Characteristics name"),
        FeaturesName("Features name"),
        BoardType("Board type")
    }

    private enum class Events(val id: String) {
        DidConnect("Peripheral connected"),
        DidServiceSelection("Service selected"),
        DidDiscoverServices("Service discovered")
    }
}
