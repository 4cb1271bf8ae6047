/*
 * Simulates a peripheral that exposes one service, with one readable characteristic for each entry
 * in a table of value producers. The init block registers the service and fills it through
 * generateCharacteristics, which creates one characteristic per table key. Later, updateValue
 * looks up a characteristic's short id, uppercased, in the same table and stores the bytes that
 * entry produces.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service.SType
import kotlin.random.Random

class DeviceInformationPeripheral :
    MockPeripheral("D1:V6:I3:N8", "Device Information", Random.nextInt(-80, -1), true, listOf("0006")) {
    private val manufacturerName = "Test Manufacturer"
    private val modelNumber: String = "0001"
    private val serialNumber: String = ""
    private val hardwareRevision: String = ""
    private val firmwareRevision: String = ""
    private val softwareRevision: String = ""

    /**
     * The keys serve both as the list of characteristics to create and as the lookup for
     * updateValue, so one new entry both exposes a characteristic and supplies its value; the
     * lambdas run on every update, and the empty strings yield zero-length arrays.
     */
    private val updateValueFunctions: Map<String, () -> ByteArray> = mapOf(
        CType.FirmwareRevision.id to { firmwareRevision.toByteArray() },
        CType.ManufacturerName.id to { manufacturerName.toByteArray() },
        CType.ModelNumber.id to { modelNumber.toByteArray() },
        CType.SerialNumber.id to { serialNumber.toByteArray() },
        CType.HardwareRevision.id to { hardwareRevision.toByteArray() },
        CType.SoftwareRevision.id to { softwareRevision.toByteArray() },
        CType.SystemID.id to { byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7) },
        CType.PnpID.id to { byteArrayOf() },
    )

    init {
        this.addServicesFrom(listOf(SType.DeviceInformation.id))
        services.forEach {
            it.addCharacteristics(generateCharacteristics(it.shortId))
        }
    }

    /**
     * Returns the same full set of characteristics whatever serviceId is passed.
     */
    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        return updateValueFunctions.keys.map {
            Characteristic.createCharacteristic(it).also { characteristic ->
                characteristic.canRead = true
            }
        }
    }

    override fun updateValue(characteristic: Characteristic) {
        // The id is uppercased before lookup, so a match needs the table key in uppercase form; an
        // id with no entry leaves the current value untouched.
        val update = updateValueFunctions[characteristic.shortId.uppercase()]
        if (update != null) {
            characteristic.value = update()
        }
    }
}
