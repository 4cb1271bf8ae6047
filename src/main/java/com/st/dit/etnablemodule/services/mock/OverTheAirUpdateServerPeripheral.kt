package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service
import kotlin.random.Random

// ============================================================================================================================================================================
// == Over The Air Update Server MOCK Peripheral ==============================================================================================================================
// ============================================================================================================================================================================
class OverTheAirUpdateServerPeripheral @JvmOverloads constructor() : MockPeripheral(
	"B3:G1:Q7:GD",
	"Over The Air Update Server",
	Random.nextInt(-90, -1),
	isConnectable = true,
	manufacturersIDs = listOf("0446"),
	null
) {


	// Constructor Body -------------------------------------------------------------------------------------------------------------------------------------------------------

	init {
		// Add the OTAU Service
		addServicesFrom(listOf(Service.SType.OverTheAirUpdateServer.id))

		// Retrieve the OTAU Service
		val otauService = services.first()

		// Add Characteristics
		otauService.addCharacteristics(generateCharacteristics(Service.SType.OverTheAirUpdateServer.id))
	}

	// Override MockPeripheral Methods --------------------------------------------------------------------------------------------------------------------------------------------

	override fun generateCharacteristics(serviceId: String) = listOf(
		Characteristic.CREATOR.createCharacteristic(CType.BaseAddress.id).apply { canRead = true },
		Characteristic.CREATOR.createCharacteristic(CType.UploadConfirmation.id).apply { canNotify = true },
		Characteristic.CREATOR.createCharacteristic(CType.OTARawData.id).apply { canNotify = true },
		Characteristic.CREATOR.createCharacteristic(CType.OTARebootRequest.id).apply { canWrite = true }
	)

	/**
	 * Don't update any data.
	 *
	 * @param characteristic Involved characteristic
	 */
	override fun updateValue(characteristic: Characteristic) = Unit
}
// ============================================================================================================================================================================
