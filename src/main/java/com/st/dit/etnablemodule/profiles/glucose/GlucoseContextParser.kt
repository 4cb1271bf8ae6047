/*
 * Declares the result holder for glucose-context parsing: every field starts null, so unfilled
 * parts stay visible, and parserException can carry a failure.
 */
package com.st.dit.etnablemodule.profiles.glucose

import com.st.dit.etnablemodule.profiles.EtnaBLEBaseParser

abstract class GlucoseContextParser: EtnaBLEBaseParser<GlucoseContextParser.ReturnType>() {
	class ReturnType{
		var parserException: Exception? = null
		var sequenceNumber: Int? = null
		var contextFlags: ContextFlags? = null
		var carbohydrateId: CarbohydrateId? = null
		var carbohydrate: Float? = null
		var meal: Meal? = null
		var tester: Tester? = null
		var health: Health? = null
		var exerciseDuration: Int? = null
		var exerciseIntensity: Int? = null
		var medicationId: MedicationId? = null
		var medication: Float? = null
		var hbA1c: Float? = null
		var extendedFlags: ByteArray? = null
	}
}
