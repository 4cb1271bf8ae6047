/*
 * Simulates a blood pressure monitor with one service holding two notifiable measurement
 * characteristics and one readable feature characteristic. Each update looks up a byte builder by
 * the uppercased characteristic id. Measurement and intermediate cuff pressure therefore share the
 * same randomly generated packet layout, while the feature characteristic always yields five 0xFF
 * bytes. Scheduling gives the measurement a slow random interval and the cuff pressure a fast one.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Service
import com.st.dit.etnablemodule.extensions.etnaDateTime
import com.st.dit.etnablemodule.utils.SFloat
import java.util.Date
import kotlin.experimental.and
import kotlin.random.Random
import kotlin.random.asJavaRandom

internal class BloodPressurePeripheral : MockPeripheral("N2:I8:S5:L6",
        "Blood pressure",
        Random.nextInt(-80, -1),
        true,
        listOf("04D0")) {

    private val diastolicGenerator = Random.Default.asJavaRandom()
    private val systolicGenerator = Random.Default.asJavaRandom()
    private val bpmGenerator = Random.Default.asJavaRandom()
    /**
     * Keys are uppercased so that the uppercased id lookup in updateValue can match them
     * regardless of the case of the id.
     */
    private val updateValueMap = hashMapOf<String, () -> ByteArray>(
            Characteristic.CType.BloodPressureMeasurement.id.toUpperCase() to { updateBloodPressureMeasurement() },
            Characteristic.CType.IntermediateCuffPressure.id.toUpperCase() to { updateBloodPressureMeasurement() },
            Characteristic.CType.BloodPressureFeature.id.toUpperCase() to { updateSupportedFeatures() }
    )

    init {
        addServicesFrom(listOf(Service.SType.BloodPressure.id))
        services.first().addCharacteristics(generateCharacteristics(Service.SType.BloodPressure.id))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        val characteristicList = mutableListOf<Characteristic>()

        val bloodPressureMeasurement = Characteristic.CREATOR.createCharacteristic(Characteristic.CType.BloodPressureMeasurement.id).apply {
            canNotify = true
        }
        characteristicList.add(bloodPressureMeasurement)

        val intermediateCuffCharacteristic = Characteristic.CREATOR.createCharacteristic(Characteristic.CType.IntermediateCuffPressure.id).apply {
            canNotify = true
        }
        characteristicList.add(intermediateCuffCharacteristic)

        val bloodPressureFeature = Characteristic.CREATOR.createCharacteristic(Characteristic.CType.BloodPressureFeature.id).apply {
            canRead = true
        }
        characteristicList.add(bloodPressureFeature)

        return characteristicList
    }

    override fun updateValue(characteristic: Characteristic) {
        // An id that is not in the map sets the value to null.
        characteristic.value = updateValueMap[characteristic.id.toUpperCase()]?.invoke()
    }


    private fun updateBloodPressureMeasurement(): ByteArray {
        // Both pressures are normal draws with mean 80 and standard deviation 2, each taken from
        // its own generator.
        val diastolicValue = diastolicGenerator.nextGaussian() * 2 + 80
        val systolicValue = systolicGenerator.nextGaussian() * 2 + 80
        // Mean arterial pressure counts the diastolic value twice, so systolic 82 and diastolic 79
        // give (82 + 158) / 3 = 80.
        val averagePressure = (systolicValue + 2 * diastolicValue).toFloat() / 3

        val diastolicSFloat = SFloat(diastolicValue.toFloat()).toInt()
        val systolicSFloat = SFloat(systolicValue.toFloat()).toInt()
        val averagePressureSFloat = SFloat(averagePressure).toInt()

        // Heart rate is drawn around 70 with standard deviation 2 and is encoded the same way as
        // the pressures.
        val heartRate = SFloat((70 + bpmGenerator.nextGaussian() * 2).toFloat()).toInt()

        // Each encoded 16-bit value is written low byte first. The timestamp bytes from
        // etnaDateTime sit between the pressures and the heart rate.
        return byteArrayOf(
                0xFF.toByte(),
                systolicSFloat.toByte() and 0xFF.toByte(),
                (systolicSFloat and 0xFF00 shr 8).toByte(),
                diastolicSFloat.toByte() and 0xFF.toByte(),
                (diastolicSFloat and 0xFF00 shr 8).toByte(),
                averagePressureSFloat.toByte() and 0xFF.toByte(),
                (averagePressureSFloat and 0xFF00 shr 8).toByte(),
                *Date().etnaDateTime.toList().toByteArray(),
                (heartRate and 0xFF).toByte(),
                (heartRate and 0xFF00 shr 8).toByte(),
                0x65.toByte(), //User id
                5.toByte(), //Status
                5.toByte()
        )
    }

    private fun updateSupportedFeatures(): ByteArray {
        return ByteArray(5) { 0xFF.toByte() }
    }

    /**
     * Ranges built with until exclude the upper bound, so the measurement interval is 5000 to 9998
     * ms and the cuff interval is 250 to 998 ms.
     */
    override fun getScheduleTimeIntervalRange(characteristic: Characteristic): IntRange {
        return when {
            characteristic.id.equals(Characteristic.CType.BloodPressureMeasurement.id, ignoreCase = true) ->
            //send a value every 5 to 10 seconds for the blood pressure measure
                (5000 until 9999)
            characteristic.id.equals(Characteristic.CType.IntermediateCuffPressure.id, ignoreCase = true) ->
            //send the intermediate cuff pressure more often
                (250 until 999)
            else -> super.getScheduleTimeIntervalRange(characteristic)
        }
    }
}
