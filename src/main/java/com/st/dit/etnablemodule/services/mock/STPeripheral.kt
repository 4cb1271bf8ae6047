/*
 * Builds a mock connectable peripheral named "STM" at the given MAC address, with manufacturer ID
 * "0030" and a random RSSI from -90 to -2, holding one service under a fresh random UUID.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import java.util.UUID
import kotlin.random.Random

class STPeripheral(macAddress: String) : MockPeripheral(
    macAddress = macAddress,
    name = "STM",
    rssiValue = Random.nextInt(-90, -1),
    isConnectable = true,
    manufacturersIDs = listOf("0030"),
    advertisementData = null
) {

    init {
        val id: String = UUID.randomUUID().toString()
        addServicesFrom(listOf(id))
        services.first().addCharacteristics(generateCharacteristics(id))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        // The superclass result is discarded; only the single BatteryLevel characteristic,
        // readable, writable and notifying, is returned.
        super.generateCharacteristics(serviceId)
        return listOf(
            Characteristic.CREATOR.createCharacteristic(Characteristic.CType.BatteryLevel.id).apply {
                canRead = true
                canWrite = true
                canNotify = true
            }
        )
    }

}
