package com.st.dit.etnablemodule.profiles

import com.st.dit.etnablemodule.profiles.glucose.GlucoseProfileParserImpl
import com.st.dit.etnablemodule.profiles.glucose.GlucoseType
import com.st.dit.etnablemodule.profiles.glucose.SampleLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GlucoseProfileParserTest {
    private val baseTime = byteArrayOf(0xE4.toByte(), 0x07, 1, 2, 3, 4, 5)

    @Test
    fun measurementWithOffsetConcentrationAndTypeLocation() {
        val bytes = byteArrayOf(0x03, 0x01, 0x00) + baseTime + byteArrayOf(0x0A, 0x00, 0x55, 0xF0.toByte(), 0x21)
        val result = GlucoseProfileParserImpl().parse(bytes)

        assertNull(result.parserException)
        assertEquals(1, result.sequenceNumber)
        assertEquals(2020, result.baseTime!!.year)
        assertEquals(10, result.offset)
        assertEquals(8.5f, result.concentration!!, 0.001f)
        assertEquals(GlucoseType.capillaryWhole, result.type)
        assertEquals(SampleLocation.alternateSite, result.location)
    }

    @Test
    fun missingFieldsStopTheParserAndKeepWhatCameBefore() {
        assertTrue(GlucoseProfileParserImpl().parse(byteArrayOf()).parserException is MissingFlagsException)

        val noOffset = GlucoseProfileParserImpl().parse(byteArrayOf(0x01, 0x02, 0x00) + baseTime)
        assertTrue(noOffset.parserException is MissingOffsetException)
        assertEquals(2, noOffset.sequenceNumber)

        val noStatus = GlucoseProfileParserImpl().parse(byteArrayOf(0x08, 0x01, 0x00) + baseTime + byteArrayOf(0x01))
        assertTrue(noStatus.parserException is MissingSensorStatusException)
    }
}
