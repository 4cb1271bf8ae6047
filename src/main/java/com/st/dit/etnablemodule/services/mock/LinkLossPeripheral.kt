package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service
import kotlin.random.Random

// ============================================================================================================================================================================
// == Link Loss MOCK Peripheral ===============================================================================================================================================
// ============================================================================================================================================================================
class LinkLossPeripheral @JvmOverloads constructor() : MockPeripheral(
	"T2:I8:S5:K6",
	"Link Loss",
	Random.nextInt(-80, -1),
	isConnectable = true,
	manufacturersIDs = listOf("0006"),
	null
) {


	// Constructor Body -------------------------------------------------------------------------------------------------------------------------------------------------------

	init {
		// Add the Link Loss Service
		addServicesFrom(listOf(Service.SType.LinkLoss.id))

		// Retrieve the Link Loss Service
		val linkLossService = services.first()

		// Add Characteristics
		linkLossService.addCharacteristics(generateCharacteristics(Service.SType.LinkLoss.id))
	}

	// Override MockPeripheral Methods --------------------------------------------------------------------------------------------------------------------------------------------

	override fun generateCharacteristics(serviceId: String) = listOf(
		Characteristic.CREATOR.createCharacteristic(CType.AlertLevel.id).apply { canRead = true; canWrite = true }
	)
}
// ============================================================================================================================================================================
