/*
 * Simulates a draining battery with a single readable, notifiable BatteryLevel characteristic
 * whose one-byte value drops by one on each scheduled update, every 500 to 1000 ms.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Service
import kotlin.random.Random

internal class BatteryLevelPeripheral : MockPeripheral("B3:L1:R7:G9",
        "Battery Level",
        Random.nextInt(-90, -1),
        true,
        listOf("0006")) {

    /**
     * Starts at 72, so it reaches zero after 72 updates, roughly 36 to 72 seconds.
     */
    private var currentLevel = 72

    init {

        addServicesFrom(listOf(Service.SType.BatteryLevel.id))
        services.first().addCharacteristics(generateCharacteristics(Service.SType.BatteryLevel.id))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        super.generateCharacteristics(serviceId)

        return listOf(Characteristic.CREATOR.createCharacteristic(Characteristic.CType.BatteryLevel.id).apply {
            canRead = true
            canNotify = true
        })
    }

    override fun updateValue(characteristic: Characteristic) {
        // The level is clamped and never goes below zero.
        currentLevel -= if (currentLevel > 0) 1 else 0
        characteristic.value = ByteArray(1) { currentLevel.toByte() }
    }

    override fun getScheduleTimeIntervalRange(characteristic: Characteristic): IntRange {
        return (500..1000)
    }
}
