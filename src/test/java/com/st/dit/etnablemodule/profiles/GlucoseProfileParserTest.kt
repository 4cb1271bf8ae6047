/*
 * Runs the glucose measurement and context parsers on hand-built byte arrays under Robolectric,
 * which also supplies Parcel. The tests read each decoded field and check that a truncated record
 * reports the first missing field while keeping the fields before it. They also follow
 * GlucoseProfile as it joins a context record to the measurement with the same sequence number.
 */
package com.st.dit.etnablemodule.profiles

import android.os.Parcel
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.glucose.GlucoseContextParserImpl
import com.st.dit.etnablemodule.profiles.glucose.GlucoseProfile
import com.st.dit.etnablemodule.profiles.glucose.GlucoseProfileParserImpl
import com.st.dit.etnablemodule.profiles.glucose.GlucoseType
import com.st.dit.etnablemodule.profiles.glucose.Health
import com.st.dit.etnablemodule.profiles.glucose.Meal
import com.st.dit.etnablemodule.profiles.glucose.MeasurementContext
import com.st.dit.etnablemodule.profiles.glucose.MedicationId
import com.st.dit.etnablemodule.profiles.glucose.SampleLocation
import com.st.dit.etnablemodule.profiles.glucose.Tester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class GlucoseProfileParserTest {
    /**
     * The test reads these bytes as year 0x07E4 = 2020 in little-endian order, then month 1, day 2
     * and 03:04:05.
     */
    private val baseTime = byteArrayOf(0xE4.toByte(), 0x07, 1, 2, 3, 4, 5)

    @Test
    fun measurementWithOffsetConcentrationAndTypeLocation() {
        // Flags 0x03 announce the time offset and the concentration with type and location. The
        // sequence number 0x0001 is 1, the offset 0x000A is 10, and the SFLOAT 0xF055 is 85 times
        // 10^-1 = 8.5.
        val bytes = byteArrayOf(0x03, 0x01, 0x00) + baseTime + byteArrayOf(0x0A, 0x00, 0x55, 0xF0.toByte(), 0x21)
        val result = GlucoseProfileParserImpl().parse(bytes)

        assertNull(result.parserException)
        assertEquals(1, result.sequenceNumber)
        assertEquals(2020, result.baseTime!!.year)
        assertEquals(10, result.offset)
        assertEquals(8.5f, result.concentration!!, 0.001f)
        // The trailing byte 0x21 gives the type from its low nibble (1) and the location from its
        // high nibble (2).
        assertEquals(GlucoseType.capillaryWhole, result.type)
        assertEquals(SampleLocation.alternateSite, result.location)
        // The offset is signed: 0xFFF6 is ten minutes before the base time.
        assertEquals(-10, GlucoseProfileParserImpl().parse(byteArrayOf(0x01, 0x01, 0x00) + baseTime + byteArrayOf(0xF6.toByte(), 0xFF.toByte())).offset)
    }

    @Test
    fun missingFieldsStopTheParserAndKeepWhatCameBefore() {
        assertTrue(GlucoseProfileParserImpl().parse(byteArrayOf()).parserException is MissingFlagsException)

        // Flags 0x01 announce an offset that the data never reaches, yet sequence number 2 has
        // already been read.
        val noOffset = GlucoseProfileParserImpl().parse(byteArrayOf(0x01, 0x02, 0x00) + baseTime)
        assertTrue(noOffset.parserException is MissingOffsetException)
        assertEquals(2, noOffset.sequenceNumber)

        // Flags 0x08 ask for a two-byte sensor status, and only one byte follows.
        val noStatus = GlucoseProfileParserImpl().parse(byteArrayOf(0x08, 0x01, 0x00) + baseTime + byteArrayOf(0x01))
        assertTrue(noStatus.parserException is MissingSensorStatusException)
    }

    @Test
    fun contextJoinsItsMeasurementBySequenceNumber() {
        val profile = GlucoseProfile()
        fun update(id: String, vararg b: Int) = profile.updateFrom(Characteristic(id, id, null, false, 0, ByteArray(b.size) { b[it].toByte() }))
        // A measurement with sequence number 7, offset 10 and type-location 0xFF, whose high
        // nibble F gives notAvailable.
        update("2A18", 0x03, 0x07, 0x00, *baseTime.map { it.toInt() }.toIntArray(), 0x0A, 0x00, 0x55, 0xF0, 0xFF)
        assertEquals(SampleLocation.notAvailable, profile.location)
        val time = Calendar.getInstance().apply { time = profile.timestamp!! }
        // The timestamp is the base time plus the offset: 03:04 and ten minutes gives 03:14.
        assertEquals(listOf(2020, Calendar.JANUARY, 2, 3, 14), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE).map { time.get(it) })

        update("2A34", 0x56, 0x06, 0x00, 0x02, 0xFF, 0x01, 0x00, 0xE8, 0x03)
        // Sequence number 6 differs from the stored measurement's 7, so no context is attached.
        assertNull(profile.measurementContext)
        // Flags 0x5E = 0x40|0x10|0x08|0x04|0x02, which per the table below mean HbA1c, medication,
        // exercise, tester-health and meal. The fields then read: meal 2, tester-health 0xFF,
        // duration 0x012C = 300, intensity 0x10 = 16, medication id 1, and the SFLOATs 0xF050 =
        // 8.0 and 0xF048 = 7.2.
        update("2A34", 0x5E, 0x07, 0x00, 0x02, 0xFF, 0x2C, 0x01, 0x10, 0x01, 0x50, 0xF0, 0x48, 0xF0)
        val context = profile.measurementContext!!
        assertNull(profile.parserException)
        assertEquals(Meal.postPrandial, context.meal)
        assertEquals(Tester.notAvailable, context.tester)
        assertEquals(Health.notAvailable, context.health)
        assertEquals(listOf(300, 16), listOf(context.exerciseDuration, context.exerciseIntensity))
        assertEquals(MedicationId.rapidActingInsulin, context.medicationId)
        assertEquals(8.0f, context.medication!!, 0.001f)
        assertEquals(7.2f, context.hbA1c!!, 0.001f)
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start.
        val parcel = Parcel.obtain().apply { MeasurementContext(carbohydrate = 0.045f, hbA1c = 7.2f).writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(listOf(0.045f, 7.2f), MeasurementContext.createFromParcel(parcel).let { listOf(it.carbohydrate, it.hbA1c) })

        val parser = GlucoseContextParserImpl()
        // Each record ends just short of the field its flag requires. For example, {0x08, 1, 0, 1}
        // has the exercise flag and sequence 1 but only one byte of the two-byte duration; adding
        // one more byte moves the error to the intensity.
        mapOf(byteArrayOf() to MissingFlagsException::class, byteArrayOf(0, 1) to MissingSequenceNumberException::class,
            byteArrayOf(0x80.toByte(), 1, 0) to MissingExtendedFlagsException::class, byteArrayOf(0x01, 1, 0) to MissingCarbohydrateIdException::class,
            byteArrayOf(0x01, 1, 0, 1, 0) to MissingCarbohydrateException::class, byteArrayOf(0x02, 1, 0) to MissingMealException::class,
            byteArrayOf(0x04, 1, 0) to MissingTesterHealthException::class, byteArrayOf(0x08, 1, 0, 1) to MissingExerciseDurationException::class,
            byteArrayOf(0x08, 1, 0, 1, 0) to MissingExerciseIntensityException::class, byteArrayOf(0x10, 1, 0) to MissingMedicationIdException::class,
            byteArrayOf(0x10, 1, 0, 1) to MissingMedicationException::class, byteArrayOf(0x40, 1, 0, 1) to MissingHbA1cException::class)
            .forEach { (data, error) -> assertEquals(error, parser.parse(data).parserException!!::class) }
    }
}
