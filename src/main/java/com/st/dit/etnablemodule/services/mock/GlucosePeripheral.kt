/*
 * Simulates a glucose meter with two notifying characteristics, which get a freshly built byte
 * payload on every update, and one readable characteristic, which always returns two 0xFF bytes.
 * Random readings come from Gaussian samplers centred on fixed ranges, are scaled and encoded with
 * SFloat, and are packed low byte first next to a shared sequence number. getFullData advances
 * that number and getFullContextData only reads it, so a context payload carries the number of the
 * latest measurement built before it. getScheduleTimeIntervalRange pins both notifying
 * characteristics to the single-value range 1000..1000.
 */
package com.st.dit.etnablemodule.services.mock

import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.entities.Characteristic.CType
import com.st.dit.etnablemodule.entities.Service.SType
import com.st.dit.etnablemodule.utils.SFloat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlin.random.Random
import kotlin.random.asJavaRandom

class GlucosePeripheral :
    MockPeripheral("G4:L7:U2:C5", "Glucose", Random.nextInt(-90, -1), true, listOf(UUID.randomUUID().toString())) {
    private val logTag = GlucosePeripheral::class.simpleName!!

    /**
     * Each call returns a new sampler. For 60 and 110, halfRange is 50 / 8 = 6 by integer division
     * and mid is 85, so samples are normal with mean 85 and standard deviation 6, and roughly 95%
     * of them fall within 73..97.
     */
    private val gaussianGenerator: (Int, Int) -> () -> Double = { coverageFrom, coverageTo ->
        {
            val halfRange = (coverageTo - coverageFrom) / 8
            val mid = (coverageFrom + coverageTo) / 2
            Random.asJavaRandom().nextGaussian()  * halfRange + mid
        }
    }
    private val concentrationGenerator = gaussianGenerator(60, 110)
    private val carbohydrateGenerator = gaussianGenerator(20, 40)
    private val hbA1cGenerator = gaussianGenerator(10, 60)

    /**
     * Only getFullData changes this value, and it increments before encoding, so the first
     * measurement carries 2.
     */
    private var sequenceNumber = 1
    /**
     * Captured at construction. getDate encodes this moment rather than the current time, and the
     * minute offset is counted from it.
     */
    private val startingDate = Date()
    private val exercise = 0x40
    private val medication = 0x08

    init {
        val serviceId = SType.Glucose.id
        this.addServicesFrom(listOf(serviceId))
        services.first().addCharacteristics(generateCharacteristics(serviceId))
    }

    override fun generateCharacteristics(serviceId: String): List<Characteristic> {
        val glucoseMeasurement = Characteristic.createCharacteristic(CType.GlucoseMeasurement.id.uppercase()).also {
            it.canNotify = true
        }
        val glucoseMeasurementContext = Characteristic.createCharacteristic(CType.GlucoseMeasurementContext.id.uppercase()).also {
            it.canNotify = true
        }
        val glucoseFeature = Characteristic.createCharacteristic(CType.GlucoseFeature.id.uppercase()).also {
            it.canRead = true
        }
        return listOf(glucoseMeasurement, glucoseMeasurementContext, glucoseFeature)
    }

    override fun getScheduleTimeIntervalRange(characteristic: Characteristic): IntRange {
        val limitedRateNotifier = listOf(
            CType.GlucoseMeasurement.id,
            CType.GlucoseMeasurementContext.id,
        )
        // Compared ignoring case because generateCharacteristics created these characteristics
        // from uppercased ids.
        return if (limitedRateNotifier.any { it.equals(characteristic.shortId, ignoreCase = true) }) {
            1000..1000
        } else {
            super.getScheduleTimeIntervalRange(characteristic)
        }
    }

    override fun updateValue(characteristic: Characteristic) {
        if (characteristic.shortId.equals(CType.GlucoseMeasurement.id, ignoreCase = true)) {
            characteristic.value = getFullData()
        } else if (characteristic.shortId.equals(CType.GlucoseMeasurementContext.id, ignoreCase = true)) {
            characteristic.value = getFullContextData()
        } else if (characteristic.shortId.equals(CType.GlucoseFeature.id, ignoreCase = true)) {
            characteristic.value = byteArrayOf(0xFF.toByte(), 0xFF.toByte())
        }
    }

    private fun getFullData(): ByteArray {
        // Modulo 0xFFFF makes the number climb to 65534 and then wrap to 0.
        sequenceNumber = (sequenceNumber + 1) % 0xFFFF
        // Whole minutes since construction, from integer division of milliseconds; only the low 16
        // bits reach the payload.
        val minutesSinceStarting = (Date().time - startingDate.time) / 60000
        // The sample is divided by 100000 before SFloat encoding, so a sample of 85 becomes
        // 0.00085.
        val concentration = SFloat((concentrationGenerator().toFloat() / 100000f)).toInt()
        // The fields are 3 + 7 date + 2 offset + 2 concentration + 3 bytes, 17 bytes in total.
        return byteArrayOf(
            0x0B, // Flags
            (sequenceNumber and 0x00FF).toByte(),
            ((sequenceNumber and 0xFF00) shr 8).toByte(),
        ) + getDate() + byteArrayOf(
            (minutesSinceStarting and 0x00FF).toByte(),
            ((minutesSinceStarting and 0xFF00) shr 8).toByte(),
        ) + byteArrayOf(
            (concentration and 0x00FF).toByte(),
            ((concentration and 0xFF00) shr 8).toByte(),
        ) + byteArrayOf(
            0x21, // Sample location
            0x01, 0x01, // Sensor status
        )
    }

    private fun getFullContextData(): ByteArray {
        val carbohydrate = SFloat((carbohydrateGenerator().toFloat() / 1000f)).toInt()
        val medicationKg = SFloat((medication.toFloat() / 1000f)).toInt()
        // hbA1c samples centre on 35 (halfRange 50 / 8 = 6, mid 35) and are divided by 10, so 35
        // becomes 3.5.
        val hemoglobin = SFloat((hbA1cGenerator().toFloat() / 10)).toInt()
        // The exercise bytes come from the constant 0x40, written as 0x40 then 0x00. The
        // medication value is the constant 0x08 scaled by 1/1000, so only the carbohydrate and
        // hemoglobin values vary between payloads.
        return byteArrayOf(
            0xDF.toByte(), // Flags
            (sequenceNumber and 0x00FF).toByte(),
            ((sequenceNumber and 0xFF00) shr 8).toByte(),
            0x02, // Extended Flags
        ) + byteArrayOf(
            0x02, // Carbohydrate ID
            // Carbohydrate
            (carbohydrate and 0x00FF).toByte(),
            ((carbohydrate and 0xFF00) shr 8).toByte(),
        ) + byteArrayOf(
            0x03, // Meal
        ) + byteArrayOf(
            0x32, // Tester and Health
        ) + byteArrayOf(
            (exercise and 0x00FF).toByte(),
            ((exercise and 0xFF00) shr 8).toByte(),
            0x32, // Exercise intensity
        ) + byteArrayOf(
            0x02, // Medication ID
        ) + byteArrayOf(
            // Medication
            (medicationKg and 0x00FF).toByte(),
            ((medicationKg and 0xFF00) shr 8).toByte(),
        ) + byteArrayOf(
            (hemoglobin and 0x00FF).toByte(),
            ((hemoglobin and 0xFF00) shr 8).toByte(),
        )
    }

    /**
     * The date is split into fields in the default time zone, and Calendar.MONTH counts from zero,
     * hence the + 1.
     */
    private fun getDate(): ByteArray {
        val date = Calendar.getInstance()
        date.time = startingDate
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH) + 1
        val dayOfMonth = date.get(Calendar.DATE)
        val hours = date.get(Calendar.HOUR_OF_DAY)
        val minutes = date.get(Calendar.MINUTE)
        val seconds = date.get(Calendar.SECOND)
        // Year as two bytes, little endian
        val yearList = byteArrayOf(year.toByte(), (year shr 8).toByte())
        return byteArrayOf(
            yearList[0],
            yearList[1],
            month.toByte(),
            dayOfMonth.toByte(),
            hours.toByte(),
            minutes.toByte(),
            seconds.toByte(),
        )
    }
}
