/*
 * Simulates a Health Thermometer peripheral with one service holding four characteristics, where
 * only the measurement interval gets a descriptor (its valid range). The constructor builds that
 * service from generateCharacteristics and generateDescriptors, and later updateValue fills each
 * characteristic from updateFunctionsMap. willWriting stores a written measurement interval in
 * mutable state, and the MeasurementInterval entry then reads it back. Both temperature
 * characteristics share one Gaussian generator and flags byte, so every update yields a new random
 * reading.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Descriptor
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.extensions.customReducer
import com.st.dit.etnablemodule.extensions.etnaDateTime
import com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfile
import com.st.dit.etnablemodule.utils.Float11073
import java.util.Date
import java.util.UUID
import kotlin.random.Random
import kotlin.random.asJavaRandom

// ============================================================================================================================================================================
// == Health Thermometer MOCK Peripheral ======================================================================================================================================
// ============================================================================================================================================================================
class HealthThermometerPeripheral @JvmOverloads constructor() : MockPeripheral(
	"T3:R4:H4:L9",
	"Health Thermometer",
	Random.nextInt(-90, -1),
	isConnectable = true,
	manufacturersIDs = listOf(UUID.randomUUID().toString()),
	null
) {

	// Private Fields -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private val tempGaussianGenerator: java.util.Random = Random.asJavaRandom()
	/**
	 * 0xFE has bit 0 clear, so the Fahrenheit branch in generateValueForMeasurement never runs and
	 * readings stay near 37.5.
	 */
	private val flagsByte: Byte = 0xFE.toByte()
	private val tempType: HealthThermometerProfile.TempType = HealthThermometerProfile.TempType.armpit
	/**
	 * Range bounds sent by the validRange descriptor, each as two bytes with the low byte first.
	 */
	private val lowerValue: Int = 25
	private val upperValue: Int = 45
	/**
	 * Changed only by willWriting and read by the MeasurementInterval update function. Only its
	 * low 8 bits are sent, and the second byte is always 0.
	 */
	private var measurementInterval: Int = 30

	// HashMap of update functions keyed by the characteristic shortId
	private val updateFunctionsMap: HashMap<String, () -> ByteArray> = hashMapOf(
		CType.TemperatureMeasurement.id to this::generateValueForMeasurement,
		CType.IntermediateTemperature.id to this::generateValueForMeasurement,
		CType.TemperatureType.id to { byteArrayOf(tempType.toByte()) },
		CType.MeasurementInterval.id to { byteArrayOf(measurementInterval.toByte(), 0) }
	)

	// Constructor Body -------------------------------------------------------------------------------------------------------------------------------------------------------

	init {
		// Add the Health Thermometer Service
		addServicesFrom(listOf(Service.SType.HealthThermometer.id))

		// Retrieve the Health Temperature Service
		val healthService = services.first()

		// Add Characteristics
		healthService.addCharacteristics(generateCharacteristics(Service.SType.HealthThermometer.id)
			.map {  characteristic ->
				characteristic.addDescriptors(generateDescriptors(characteristic.shortId))
				// The same characteristic is returned after its descriptors are attached, so the
				// mapped list can go straight into addCharacteristics.
				characteristic
			}
		)
	}

	// Override MockPeripheral Methods --------------------------------------------------------------------------------------------------------------------------------------------

	override fun generateCharacteristics(serviceId: String) = listOf(
		Characteristic.CREATOR.createCharacteristic(CType.TemperatureMeasurement.id).apply { canNotify = true },
		Characteristic.CREATOR.createCharacteristic(CType.IntermediateTemperature.id).apply { canNotify = true },
		Characteristic.CREATOR.createCharacteristic(CType.TemperatureType.id).apply { canRead = true },
		Characteristic.CREATOR.createCharacteristic(CType.MeasurementInterval.id).apply { canRead = true; canWrite = true }
	)

	/**
	 * Matches case-insensitively. The validRange descriptor starts with a null value, which
	 * updateValue(descriptor) fills later.
	 */
	override fun generateDescriptors(characteristicId: String) = if (characteristicId.equals(CType.MeasurementInterval.id, true)) listOf(
		Descriptor(Descriptor.DType.validRange.id, null)
	) else emptyList()

	/**
	 * Characteristics without an entry in updateFunctionsMap keep their current value.
	 */
	override fun updateValue(characteristic: Characteristic) {
		// The lookup uses the uppercased short id, so it finds only keys stored in uppercase form.
		val shortId = characteristic.shortId.toUpperCase()
		updateFunctionsMap[shortId]?.let { updateFunction -> characteristic.value = updateFunction() }
	}

	/**
	 * Example: the bounds 25 and 45 give the bytes [25, 0, 45, 0].
	 */
	override fun updateValue(descriptor: Descriptor) {
		if (descriptor.shortID.equals(Descriptor.DType.validRange.id, true)) descriptor.value =
			byteArrayOf(lowerValue.toByte(), 0, upperValue.toByte(), 0)
		else super.updateValue(descriptor)
	}

	override fun willWriting(characteristic: Characteristic) {

		// A null written value is ignored.
		if (characteristic.shortId.equals(CType.MeasurementInterval.id, true)) characteristic.value?.let {

			// Writes shorter than two bytes are ignored. Only the first two bytes are passed to
			// customReducer, and any further bytes are dropped.
			if (it.size >= 2) measurementInterval = it.copyOfRange(0, 2).customReducer().toInt()
		}

		else super.willWriting(characteristic)
	}

	/**
	 * getScheduleTimeInterval picks a random value in this range, so a single-value range fixes
	 * the period exactly.
	 */
	override fun getScheduleTimeIntervalRange(characteristic: Characteristic) = when {

		// Compares the full id, not shortId. A match gives a fixed 10 s period.
		characteristic.id.equals(CType.TemperatureMeasurement.id, true)  -> 10000..10000

		// A match gives a fixed 1 s period. Every other characteristic falls back to the default
		// range of 100 to 1500 ms.
		characteristic.id.equals(CType.IntermediateTemperature.id,true)  -> 1000..1000

		else -> super.getScheduleTimeIntervalRange(characteristic)
	}

	// Private Methods ----------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Generate value for TemperatureMeasurement and IntermediateTemperature
	 *
	 * @return Generated ByteArray for the value.
	 */
	private fun generateValueForMeasurement(): ByteArray {

		// The Gaussian is scaled to a mean of 37.5 and a spread of 2.5. For example, a draw of 1.0
		// gives (25 + 375) / 10 = 40.0.
		var newTemp = ((tempGaussianGenerator.nextGaussian() * 25 + 375) / 10).toFloat()

		// This converts Celsius to Fahrenheit only when flag bit 0 is set. For example, 40.0 would
		// become 104.0.
		if ((flagsByte.toInt() and 1) != 0) newTemp = newTemp * 9 / 5 + 32

		// The Int form of the Float11073 value is split into four bytes below.
		val newValue = Float11073(newTemp).toInt()

		// Layout is the flags byte, then the four Float11073 bytes low byte first, then the
		// date-time bytes, then the temperature type. Total length depends on how many bytes
		// etnaDateTime returns.
		return byteArrayOf(
			flagsByte,
			( newValue and 0xFF ).toByte(),
			( ( newValue and 0xFF00 ) shr 8 ).toByte(),
			( ( newValue and 0xFF0000 ) shr 16 ).toByte(),
			( ( newValue and 0xFF000000.toInt() ) shr 24 ).toByte(),
			*Date().etnaDateTime,
			tempType.toByte()
		)
	}
}
/// ===========================================================================================================================================================================
