/*
 * Feeds raw characteristic values to the heart rate, blood pressure, bandwidth and health
 * thermometer profiles under Robolectric and checks the decoded fields. Each test then calls the
 * profile's parser directly on records cut short and checks which Missing exception class it
 * reports. The bandwidth test also checks that every EtnaBandwidthProfile shares one background
 * thread and that clear restarts the byte count.
 */
package com.st.dit.etnablemodule.profiles

import android.os.Parcel
import com.st.dit.etnablemodule.entities.Characteristic
import com.st.dit.etnablemodule.profiles.bandwidth.EtnaBandwidthProfile
import com.st.dit.etnablemodule.profiles.bloodpressure.BloodPressureMeasurementProfileParserImpl
import com.st.dit.etnablemodule.profiles.bloodpressure.BloodPressureProfile
import com.st.dit.etnablemodule.profiles.healththermometer.Flags
import com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfile
import com.st.dit.etnablemodule.profiles.healththermometer.HealthThermometerProfileParserImpl
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfile
import com.st.dit.etnablemodule.profiles.heartrate.HeartRateProfileParserImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProfileParsersTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Every characteristic built here is marked writable.
     */
    private fun char(shortId: String, value: ByteArray) = Characteristic(shortId, shortId, null, false, 0, value, canWrite = true)
    /**
     * Same date-time layout as in the glucose tests: year 2020, then month, day, hours, minutes
     * and seconds 1 to 5.
     */
    private val dateTime = bytes(0xE4, 0x07, 1, 2, 3, 4, 5)

    @Test
    fun heartRateMeasurementLocationAndControlPoint() {
        val profile = HeartRateProfile()
        // Flags 0x19 = 0x10|0x08|0x01, which per the table below mean RR intervals, energy
        // expended and a 16-bit rate. The rate 0x012C is 300, the energy 0x03E8 is read back as
        // 239, and the RR intervals 0x0400 and 0x0210 come back as 1024 and 528.
        profile.updateFrom(char("2a37", bytes(0x19, 0x2C, 0x01, 0xE8, 0x03, 0x00, 0x04, 0x10, 0x02)))
        profile.updateFrom(char("2a38", bytes(0x01)))
        // The control point is given no bytes, and after it the profile reports that energy
        // expended can be reset.
        profile.updateFrom(char("2a39", bytes()))
        assertNull(profile.getParserException())
        assertEquals(300, profile.getHeartRate())
        assertEquals(239, profile.getEnergyExpended())
        assertArrayEquals(intArrayOf(1024, 528), profile.getRrIntervals())
        assertEquals(HeartRateProfile.BodySensorLocation.chest, profile.getBodySensorLocation())
        assertTrue(profile.getCanResetEnergyExpended())

        val parser = HeartRateProfileParserImpl()
        // Flags 0x00 mean an 8-bit rate, so the single byte 72 is the rate.
        assertEquals(72, parser.parse(bytes(0x00, 72)).heartRate)
        // 0x20 maps to no location and falls back to notKnown.
        assertEquals(HeartRateProfile.BodySensorLocation.notKnown, parser.parseSensorBodyLocation(0x20))
        // For example, {0x01, 72} asks for a 16-bit rate but has one byte, and {0x10, 72}
        // announces RR intervals but has none.
        mapOf(bytes() to MissingFlagsException::class, bytes(0x01, 72) to MissingHeartRateException::class,
            bytes(0x08, 72, 1) to MissingEnergyExpendedException::class, bytes(0x10, 72) to MissingRRIntervalsException::class)
            .forEach { (data, error) -> assertEquals(error, parser.parse(data).exception!!::class) }
    }

    @Test
    fun bloodPressureMeasurementWithEveryOptionalField() {
        val profile = BloodPressureProfile()
        // Flags 0x1F set the kPa unit (bit 0) plus timestamp, pulse rate, user ID and status (0x02
        // to 0x10, per the table below). The SFLOATs 0xF0A0, 0xF06E and 0xF085 give 16, 11 and
        // 13.3, the pulse 0x0048 gives 72, the user is 1, and status 0x0001 sets body movement.
        profile.updateFrom(char("2A35", bytes(0x1F, 0xA0, 0xF0, 0x6E, 0xF0, 0x85, 0xF0) + dateTime + bytes(0x48, 0x00, 0x01, 0x01, 0x00)))
        assertNull(profile.parserException)
        assertEquals(BloodPressureProfile.Unit.kPa, profile.flags.unit)
        assertEquals(BloodPressureProfile.BloodPressureMeasurement(16f, 11f, 13.3f), profile.bloodPressureMeasurement)
        assertEquals(2020, profile.timestamp!!.year)
        assertEquals(72f, profile.pulseRate)
        assertEquals(1, profile.userID)
        assertTrue(profile.measurementStatus!!.bodyMovement)

        val parser = BloodPressureMeasurementProfileParserImpl()
        // The systolic 0x0078 = 120 is kept even though the diastolic is missing.
        val noDiastolic = parser.parse(bytes(0x00, 0x78, 0x00))
        assertEquals(MissingDiastolicException::class, noDiastolic.exception!!::class)
        assertEquals(120f, noDiastolic.systolic)
        // The one-byte user ID is read unsigned, so 0xFF gives 255, not -1.
        assertEquals(255, parser.parse(bytes(0x08, 1, 0, 1, 0, 1, 0, 0xFF)).userID)
        mapOf(bytes() to MissingFlagsException::class, bytes(0x00) to MissingSystolicException::class,
            bytes(0x00, 1, 0, 1, 0) to MissingMeanArterialPressureException::class,
            bytes(0x02, 1, 0, 1, 0, 1, 0, 1) to MissingTimestampException::class,
            bytes(0x04, 1, 0, 1, 0, 1, 0) to MissingPulseRateException::class,
            bytes(0x08, 1, 0, 1, 0, 1, 0) to MissingUserIDException::class,
            bytes(0x10, 1, 0, 1, 0, 1, 0, 1) to MissingMeasurementStatusException::class)
            .forEach { (data, error) -> assertEquals(error, parser.parse(data).exception!!::class) }
    }

    @Test
    fun bandwidthProfilesShareOneThreadAndClearStartsANewWindow() {
        // Counts live threads that carry the profile's thread name.
        fun threads() = Thread.getAllStackTraces().keys.filter { it.name == "EtnaBandwidthProfile" }
        val profile = EtnaBandwidthProfile()
        val before = threads().size
        // A parcel copy and a second instance add no thread to the count.
        EtnaBandwidthProfile.createFromParcel(Parcel.obtain().apply { profile.writeToParcel(this, 0); setDataPosition(0) })
        EtnaBandwidthProfile()
        assertEquals(before, threads().size)

        // 60 bytes, then clear, then 20 bytes: the new window counts only those 20.
        val looper = shadowOf(ShadowLooper.getAllLoopers().single { it.thread.name == "EtnaBandwidthProfile" })
        repeat(3) { profile.updateFrom(char("FE81", ByteArray(20))) }
        // idle runs everything queued on that thread's looper so far, so the first 60 bytes are
        // handled before clear.
        looper.idle()
        profile.clear()
        profile.updateFrom(char("FE81", ByteArray(20)))
        looper.idle()
        assertEquals(20, profile.bytesPerSecond)
    }

    @Test
    fun healthThermometerMeasurementAndType() {
        val profile = HealthThermometerProfile()
        // Flags 0x06 announce a timestamp and a temperature type. The FLOAT 0xFF00016D is 365
        // times 10^-1 = 36.5, and type 0x02 gives body.
        profile.updateFrom(char("2A1C", bytes(0x06, 0x6D, 0x01, 0x00, 0xFF) + dateTime + bytes(0x02)))
        assertNull(profile.parserException)
        assertEquals(36.5f, profile.measurementValue!!, 0.0001f)
        // Flag bit 0 is clear, so the unit is celsius; the fahrenheit check below sets it.
        assertEquals(Flags.Unit.celsius, profile.flags!!.temperatureUnit)
        assertEquals(5, profile.timestamp!!.seconds)
        assertEquals(HealthThermometerProfile.TempType.body, profile.tempType)
        // A measurement without them clears the timestamp and type; an intermediate one keeps them.
        profile.updateFrom(char("2A1E", bytes(0x00, 0x6D, 0x01, 0x00, 0xFF)))
        assertEquals(HealthThermometerProfile.TempType.body, profile.tempType)
        profile.updateFrom(char("2A1C", bytes(0x00, 0x6D, 0x01, 0x00, 0xFF)))
        assertNull(profile.timestamp)
        assertNull(profile.tempType)

        val parser = HealthThermometerProfileParserImpl()
        assertEquals(Flags.Unit.fahrenheit, parser.parse(bytes(0x01, 0x6D, 0x01, 0x00, 0xFF)).flags.temperatureUnit)
        // For example, {0x00, 1, 2, 3} has three of the four value bytes, and the 0x02 record has
        // four value bytes but only three of the seven date-time bytes.
        mapOf(bytes() to MissingFlagsException::class, bytes(0x00, 1, 2, 3) to MissingMeasurementValueException::class,
            bytes(0x02, 1, 2, 3, 4, 1, 2, 3) to MissingTimestampException::class,
            bytes(0x04, 1, 2, 3, 4) to MissingTemperatureTypeException::class)
            .forEach { (data, error) -> assertEquals(error, parser.parse(data).exception!!::class) }
    }
}
