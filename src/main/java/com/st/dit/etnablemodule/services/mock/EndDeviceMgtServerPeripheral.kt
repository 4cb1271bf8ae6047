/*
 * Simulates a peripheral with a single service that carries one readable characteristic, attached
 * by the init block to the first registered service. updateValue changes nothing, so reads return
 * whatever value the characteristic already holds.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service.SType
import kotlin.random.Random
import kotlin.random.asJavaRandom

class EndDeviceMgtServerPeripheral :
    MockPeripheral("E5:D2:M9:S3", "End Device Mgt Server", Random.nextInt(-90, -1), true, listOf("0446")) {
    private val gaussGenerator = Random.asJavaRandom()
    init {
        val serviceId = SType.EndDeviceMgtServer.id
        this.addServicesFrom(listOf(serviceId))
        // first() throws NoSuchElementException if addServicesFrom registered no service.
        services.first().addCharacteristics(generateCharacteristics(serviceId))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        return listOf(
            Characteristic.createCharacteristic(CType.EndDeviceInfo.id).also {
                it.canRead = true
            }
        )
    }

    override fun updateValue(characteristic: Characteristic) {
        // Do nothing for the time being
    }
}
