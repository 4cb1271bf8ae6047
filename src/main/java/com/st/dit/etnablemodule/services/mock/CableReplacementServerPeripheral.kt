/*
 * Simulates a cable replacement server with one service holding a readable CRRead characteristic
 * and a notifiable CRNotify characteristic.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Service
import kotlin.random.Random
import kotlin.random.asJavaRandom

internal class CableReplacementServerPeripheral : MockPeripheral("B3:G1:Q7:GB",
        "Cable Replacement Server",
        Random.nextInt(-90, -1),
        true,
        listOf("0446")) {

    private val gaussGenerator = Random.asJavaRandom()

    init {
        addServicesFrom(listOf(Service.SType.CableReplacementServer.id))
        // The characteristics go onto the first service, which is the only one added on the line
        // before.
        services.first().addCharacteristics(generateCharacteristics(Service.SType.CableReplacementServer.id))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        // Adding the read characteristic first and then inserting at index 0 gives the order
        // CRNotify, CRRead.
        return arrayListOf<Characteristic>().apply {

            add(Characteristic.CREATOR.createCharacteristic(Characteristic.CType.CRRead.id).apply {
                canRead = true
            })

            // the notify characteristic comes first in the list
            add(0, Characteristic.CREATOR.createCharacteristic(Characteristic.CType.CRNotify.id).apply {
                canNotify = true
            })
        }
    }

    override fun updateValue(characteristic: Characteristic) { }
}
