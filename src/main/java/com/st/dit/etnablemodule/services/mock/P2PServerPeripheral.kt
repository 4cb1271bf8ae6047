/*
 * Builds a mock connectable peripheral named "P2P Server" with a fixed address, manufacturer ID
 * "0446" and a random RSSI from -90 to -2, holding one P2PServer service whose characteristics
 * come from generateCharacteristics.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Service
import kotlin.random.Random

class P2PServerPeripheral : MockPeripheral(
    macAddress = "B3:G1:Q7:GA",
    name = "P2P Server",
    rssiValue = Random.nextInt(-90, -1),
    isConnectable = true,
    manufacturersIDs = listOf("0446"),
    advertisementData = null
) {

    init {
        val id = Service.SType.P2PServer.id
        addServicesFrom(listOf(id))
        services.first().addCharacteristics(generateCharacteristics(id))
    }

    /**
     * Returns a P2PWrite characteristic flagged writable and a P2PNotify characteristic flagged
     * for notifications; serviceId is not used.
     */
    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        return listOf(
            Characteristic.CREATOR.createCharacteristic(Characteristic.CType.P2PWrite.id).apply {
                canWrite = true
            },
            Characteristic.CREATOR.createCharacteristic(Characteristic.CType.P2PNotify.id).apply {
                canNotify = true
            }
        )
    }

    override fun updateValue(characteristic: Characteristic) {

    }
}
