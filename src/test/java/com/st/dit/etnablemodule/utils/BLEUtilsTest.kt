/*
 * Checks the codecs for the 16-bit SFloat and 32-bit Float11073 formats, the baseUUID extension,
 * and BLEAdvertiseParser on advertisement records that carry ST manufacturer data, including
 * records it must reject.
 */
package com.st.dit.etnablemodule.utils

import com.st.dit.etnablemodule.entities.AdvertisementData
import com.st.dit.etnablemodule.entities.BleAdvertiseInfo.NodeType
import com.st.dit.etnablemodule.extensions.baseUUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BLEUtilsTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun sFloatDecodesAndEncodes() {
        // SFLOAT bytes are little-endian, with the low 12 bits a signed mantissa and the high 4
        // bits a signed power of ten. So 0x0078 is 120, 0xF072 is 114 times 10^-1 = 11.4, and
        // 0x0FFF has mantissa -1.
        assertEquals(120f, SFloat(bytes(0x78, 0x00)).toFloat(), 0f)
        assertEquals(11.4f, SFloat(bytes(0x72, 0xF0)).toFloat(), 0.0001f)
        assertEquals(-1f, SFloat(bytes(0xFF, 0x0F)).toFloat(), 0f)
        // Encoding picks 125 times 10^-1, hence 0xF07D. The next line shows that 5000 survives a
        // round trip.
        assertEquals(0xF07D, SFloat(12.5f).toInt())
        assertEquals(5000f, SFloat(5000f).toFloat(), 0f)
        // NaN and the two infinities encode to the reserved values 0x07FF, 0x07FE and 0x0802.
        assertEquals(listOf(0x07FF, 0x07FE, 0x0802), listOf(Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY).map { SFloat(it).toInt() })
    }

    @Test
    fun float11073DecodesAndEncodes() {
        // FLOAT puts a signed 24-bit mantissa in the low three bytes and the exponent in the top
        // byte. So 0xFF00016D is 365 times 10^-1, and 0x00FFFFFF is -1.
        assertEquals(36.5f, Float11073(bytes(0x6D, 0x01, 0x00, 0xFF)).toFloat(), 0.0001f)
        assertEquals(-1f, Float11073(bytes(0xFF, 0xFF, 0xFF, 0x00)).toFloat(), 0f)
        assertEquals(0xFF00016D.toInt(), Float11073(36.5f).toInt())
        assertEquals(0x007FFFFF, Float11073(Float.NaN).toInt())
    }

    @Test
    fun baseUUIDIsTheUpperCaseShortId() {
        assertEquals("180D", UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb").baseUUID())
        assertEquals("FE41", UUID.fromString("0000fe41-8e22-4541-9d4c-21edae82ed19").baseUUID())
        assertEquals("800000", UUID.fromString("00800000-0001-11e1-ac36-0002a5d5c51b").baseUUID())
    }

    @Test
    fun advertiseParserReadsSTBoardData() {
        // A flags record, a complete-name record "Node", and a tx power record whose byte 0xF8
        // reads as -8.
        val head = bytes(0x02, 0x01, 0x06, 0x05, 0x09, 'N'.code, 'o'.code, 'd'.code, 'e'.code, 0x02, 0x0A, 0xF8)
        // A 13-byte manufacturer record: 0x01, then the board byte 0x62 (SENSOR_TILE, sleeping,
        // general purpose), then the feature map 0x0000E001 read big-endian, then six address
        // bytes.
        val st = BLEAdvertiseParser().parse(head + bytes(0x0D, 0xFF, 0x01, 0x62, 0x00, 0x00, 0xE0, 0x01, 0xC0, 0x01, 0x02, 0x03, 0x04, 0xA5))!!
        assertEquals("Node", st.name)
        assertEquals((-8).toByte(), st.txPower)
        assertEquals(0xE001L, st.featureMap)
        assertEquals(NodeType.SENSOR_TILE, st.boardType)
        assertTrue(st.isBoardSleeping && st.isHasGeneralPurpose)
        assertEquals("C0:01:02:03:04:A5", st.address)
        assertTrue(AdvertisementData(0, 0, 0, 6, emptyList(), st).isST())

        // This 7-byte record has no address bytes, so address is null; its board byte 0xE0 gives
        // NUCLEO, not sleeping.
        val nucleo = BLEAdvertiseParser().parse(head + bytes(0x07, 0xFF, 0x01, 0xE0, 0x00, 0x00, 0x00, 0x00))!!
        assertEquals(NodeType.NUCLEO, nucleo.boardType)
        assertFalse(nucleo.isBoardSleeping)
        assertNull(nucleo.address)

        // This record differs from the NUCLEO one only in its first two payload bytes, and it is
        // rejected.
        assertNull(BLEAdvertiseParser().parse(head + bytes(0x07, 0xFF, 0x02, 0x02, 0x00, 0x00, 0x00, 0x00)))
        // A record one byte shorter than the address-less form is rejected too.
        assertNull(BLEAdvertiseParser().parse(head + bytes(0x06, 0xFF, 0x01, 0x02, 0x00, 0x00, 0x00)))
        // A length byte of 0x80 or more is unsigned: its record is clipped to the bytes left.
        assertEquals("x", BLEAdvertiseParser().parse(head + bytes(0x07, 0xFF, 0x01, 0xE0, 0x00, 0x00, 0x00, 0x00, 0x80, 0x09, 'x'.code))!!.name)
    }
}
