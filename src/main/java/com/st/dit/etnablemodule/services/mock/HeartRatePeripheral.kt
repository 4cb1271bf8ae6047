/*
 * Simulates a Heart Rate peripheral with one service of three characteristics. A measurement, a
 * sensor location and a write-only control point make up that service. Each updateValue on
 * HeartRateMeasurement advances a shared energy counter and builds an 8-byte packet with a
 * Gaussian heart rate. willWriting on the control point resets that counter, which links writes to
 * later measurements. Every characteristic is refreshed on a random 1 to 2 second schedule.
 */
package com.st.dit.etnablemodule.services.mock

import android.util.Log
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile
import kotlin.random.Random
import kotlin.random.asJavaRandom

// ============================================================================================================================================================================
// == Heart Rate MOCK Peripheral ==============================================================================================================================================
// ============================================================================================================================================================================
class HeartRatePeripheral @JvmOverloads constructor() : MockPeripheral(
	"R7:H3:C9:Z4",
	"Heart Rate",
	Random.nextInt(-90, -1),
	isConnectable = true,
	manufacturersIDs = listOf("042B"),
	null
) {

	// Private Fields -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private val logTag: String? = HeartRatePeripheral::class.simpleName
	/**
	 * Its draws give a mean of 60 and a spread of 5 for the heart rate value.
	 */
	private val gaussGenerator: java.util.Random = Random.asJavaRandom()
	/**
	 * Cycles through 0 to 199 and is sent as two bytes in each measurement.
	 */
	private var energyExpended = 0

	// Constructor Body -------------------------------------------------------------------------------------------------------------------------------------------------------

	init {
		// Add the Heart Rate Service
		addServicesFrom(listOf(Service.SType.HeartRate.id))

		// Retrieve the Heart Rate Service
		val heartRateService = services.first()

		// Add Characteristics
		heartRateService.addCharacteristics(generateCharacteristics(Service.SType.HeartRate.id))
	}

	// Override MockPeripheral Methods --------------------------------------------------------------------------------------------------------------------------------------------

	override fun generateCharacteristics(serviceId: String) = listOf(
		Characteristic.CREATOR.createCharacteristic(CType.HeartRateMeasurement.id).apply { canRead = true; canNotify = true },
		Characteristic.CREATOR.createCharacteristic(CType.BodySensorLocation.id).apply { canRead = true },
		Characteristic.CREATOR.createCharacteristic(CType.HeartRateControlPoint.id).apply { canWrite = true }
	)

	override fun updateValue(characteristic: Characteristic) {
		// In MockPeripheral this call does nothing.
		super.updateValue(characteristic)

		// Any other characteristic, including the control point, has its value set to null.
		val newValue = when (characteristic.shortId.toUpperCase()) {

			// The counter advances modulo 200 before the packet is built. For example, 199 wraps
			// to 0. The packet reads the field directly, and the let argument goes unused.
			CType.HeartRateMeasurement.id.toUpperCase() ->

				((energyExpended + 1) % 200).also { energyExpended = it }.let {
					getHeartRateMeasurementValue()
				}

			CType.BodySensorLocation.id.toUpperCase() ->
				byteArrayOf(HeartRateProfile.BodySensorLocation.chest.ordinal.toByte())

			else -> null
		}

		characteristic.value = newValue
	}

	/**
	 * The written bytes are not inspected, so any content triggers the reset.
	 */
	override fun willWriting(characteristic: Characteristic) = when (characteristic.shortId.toUpperCase()) {

		CType.HeartRateControlPoint.id.toUpperCase() -> {
			// Any write resets the energy expended
			energyExpended = 0
		}

		else -> super.willWriting(characteristic)
	}

	/**
	 * Every characteristic uses the same range, so updates come at random intervals of 1 to 2
	 * seconds.
	 */
	override fun getScheduleTimeIntervalRange(characteristic: Characteristic) = 1000..2000

	// Private Methods ----------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Generate the value for HeartRateMeasurement
	 *
	 * @return ByteArray with the value
	 */
	private fun getHeartRateMeasurementValue() : ByteArray {

		// Flags: 00011110:
		// bit 0 = 0: Heart Rate Value format is uint8
		// bits 1-2 = 11: Sensor Contact Status
		// bit 3 = 1: Energy Expended field is present
		// bit 4 = 1: RR-Interval values present

		// Get the random value
		val nextValue =  ( gaussGenerator.nextGaussian() * 5f + 60f ).toUInt()

		Log.d(logTag, "getHeartRateMeasurementValue nextValue $nextValue")

		// Fixed length of 8 bytes: flags, a one-byte heart rate, two bytes of energy expended and
		// two RR intervals.
		return ByteArray(8).also {
			it[0] = 0x1E
			// Double.toUInt clamps negative draws to 0, and toUByte keeps the low 8 bits. For
			// example, a draw of 0.4 gives 62.
			it[1] = nextValue.toUByte().toByte()
			// The low byte comes first. Because the counter stays below 200, byte 3 is always 0.
			it[2] = (energyExpended and 0xFF).toByte()
			it[3] = ((energyExpended and 0xFF00) shr 8).toByte()
			// The RR-interval values are constant and written low byte first.
			it[4] = 2 // RR-Interval 0x0102
			it[5] = 1
			it[6] = 3 // RR-Interval 0x0403
			it[7] = 4
		}
	}
}
// ============================================================================================================================================================================
