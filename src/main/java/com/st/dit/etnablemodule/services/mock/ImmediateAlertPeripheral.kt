package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service
import kotlin.random.Random

// ============================================================================================================================================================================
// == Immediate Alert MOCK Peripheral =========================================================================================================================================
// ============================================================================================================================================================================
class ImmediateAlertPeripheral @JvmOverloads constructor() : MockPeripheral(
	"K2:B6:A1:D7",
	"Immediate Alert",
	Random.nextInt(-80, -1),
	isConnectable = true,
	manufacturersIDs = listOf("0006"),
	null
) {

	// Constructor Body -------------------------------------------------------------------------------------------------------------------------------------------------------

	init {
		// Add the Immediate Alert Service
		addServicesFrom(listOf(Service.SType.ImmediateAlert.id))

		// Retrieve the Immediate Alert Service
		val alertService = services.first()

		// Add Characteristics
		alertService.addCharacteristics(generateCharacteristics(Service.SType.ImmediateAlert.id))
	}

	// Override MockPeripheral Methods --------------------------------------------------------------------------------------------------------------------------------------------

	override fun generateCharacteristics(serviceId: String) = listOf(
		Characteristic.CREATOR.createCharacteristic(CType.AlertLevel.id).apply { canWriteWithoutResponse = true }
	)
}
// ============================================================================================================================================================================
