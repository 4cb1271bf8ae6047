/*
 * Decodes raw BLE advertising bytes: split cuts them into length-type-data structures keyed by
 * type, and parse reads TX power, the UTF-8 local name and a 6- or 12-byte vendor block. The
 * vendor bytes give the protocol version, node type and flags, a feature map and an optional MAC.
 * The result is a BleAdvertiseInfo, or null when the vendor block is absent, of the wrong size or
 * of an unsupported protocol.
 */
package com.st.dit.etnablemodule.utils

import android.util.SparseArray
import com.st.dit.etnablemodule.entities.BleAdvertiseInfo
import kotlin.experimental.and
import kotlin.math.min

/**
 * Ble Advertise Parser.
 * Parse Base data of advertise into a usable BleAdvertiseInfo object
 *
 * @property MAC_ADDRESS_PATTERN String format of Mac Address "%02X:%02X:%02X:%02X:%02X:%02X"
 * @property VERSION_PROTOCOL_SUPPORTED_MIN Int Version Protocol Supported Minimum
 * @property VERSION_PROTOCOL_SUPPORTED_MAX Int Version Protocol Supported Maximum
 * @property FLAG_DATA_TYPE Byte dataType index: 1
 * @property INCOMPLETE_LIST_OF_128_UUID Byte dataType index: 6
 * @property DEVICE_NAME_TYPE Byte dataType index: 9
 * @property TX_POWER_TYPE Byte dataType index: 10
 * @property VENDOR_DATA_TYPE Byte dataType index: 255 ->  0xFF
 */
class BLEAdvertiseParser {

    private val MAC_ADDRESS_PATTERN = "%02X:%02X:%02X:%02X:%02X:%02X"
    private val VERSION_PROTOCOL_SUPPORTED_MIN = 1
    private val VERSION_PROTOCOL_SUPPORTED_MAX = 1

    private val FLAG_DATA_TYPE = 0x01.toByte()
    private val INCOMPLETE_LIST_OF_128_UUID = 0x06.toByte()
    private val DEVICE_NAME_TYPE = 0x09.toByte()
    private val TX_POWER_TYPE = 0x0A.toByte()
    private val VENDOR_DATA_TYPE = 0xFF.toByte()

    /**
     * Split BLE advertise data into Map of data and data type.
     *
     * @param advertise ByteArray
     * @return SparseArray<ByteArray>
     */
    private fun split(advertise: ByteArray): SparseArray<ByteArray> {
        val returnVal = SparseArray<ByteArray>()

        var offset = 0
        // The loop runs only while at least three bytes remain, so a trailing fragment of one or
        // two bytes is ignored; a zero length byte ends parsing early.
        while (offset < advertise.size - 2) {
            val packetLength = advertise[offset++].toInt() and 0xFF
            if (packetLength == 0) {
                return returnVal
            }

            // The type byte stays signed, so vendor type 0xFF is stored under key -1, which
            // matches VENDOR_DATA_TYPE.toInt() in parse.
            val adType = advertise[offset++].toInt()
            // The length counts the type byte, hence minus one, clipped to the bytes left; e.g. 02
            // 01 06 stores key 1 -> [06] and moves offset from 0 to 3.
            val dataLength = min(packetLength - 1, advertise.size - offset)
            val data = ByteArray(dataLength)
            System.arraycopy(advertise, offset, data, 0, data.size)
            // A repeated type overwrites the earlier entry.
            returnVal.put(adType, data)
            offset += dataLength
        }
        return returnVal
    }

    /**
     * Parse Data advertise, using split.
     * Return a BleAdvertiseInfo coded from advertise data.
     * @param advData ByteArray
     * @return BleAdvertiseInfo?
     */
    fun parse(advData: ByteArray): BleAdvertiseInfo? {
        val result = split(advData)

        // A missing or empty TX power field falls back to 0.
        val txPower: Byte = result.get(TX_POWER_TYPE.toInt())?.takeUnless { it.isEmpty() }?.get(0) ?: 0

        val deviceName: String? = result.get(DEVICE_NAME_TYPE.toInt())?.let {
            String(it, Charsets.UTF_8)
        }

        var data = result.get(VENDOR_DATA_TYPE.toInt())
        // Vendor data of any size other than 6 or 12 is dropped, which makes parse return null.
        data = if (data.let { it?.size == 6 || it?.size == 12 }) data else null

        data?.let {
            val protocol = it[0].toShort()
            // Min and max are both 1, so only protocol version 1 is accepted.
            if (protocol < VERSION_PROTOCOL_SUPPORTED_MIN || protocol > VERSION_PROTOCOL_SUPPORTED_MAX) {
                return null
            }
            // With bit 7 set the whole byte is the type, otherwise only its low five bits; e.g.
            // 0x82 stays 0x82 (NUCLEO), while 0x61 becomes 0x01 (STEVAL_WESU1) with the sleeping
            // and general-purpose flags both true.
            val type: Byte = (it[1] and 0x80.toByte()).takeIf { value -> value == 0x80.toByte() }
                ?.let { _ ->
                    it[1] and 0xFF.toByte()
                } ?: (it[1] and 0x1F.toByte())

            val nodeTypeBleAdvInfo = getNodeType(type)
            val lowPowerBleAdvInfo = getNodeSleepingState(it[1])
            val genericPurposeFeature = getHasGenericPurposeFeature(it[1])
            // Bytes 2 to 5 hold the feature map; a 12-byte block adds the MAC in bytes 6 to 11.
            val unsignedId = NumberConversion.BigEndian.bytesToUInt32(it, 2)

            val mac = if (it.size == 12) {
                String.format(
                    MAC_ADDRESS_PATTERN,
                    it[6],
                    it[7],
                    it[8],
                    it[9],
                    it[10],
                    it[11]
                )
            } else null

            return BleAdvertiseInfo(
                name = deviceName,
                txPower = txPower,
                address = mac,
                featureMap = unsignedId,
                type,
                protocolVersion = protocol,
                boardType = nodeTypeBleAdvInfo,
                isBoardSleeping = lowPowerBleAdvInfo,
                isHasGeneralPurpose = genericPurposeFeature
            )
        }

        return null

    }

    private fun getNodeType(nodeType: Byte): BleAdvertiseInfo.NodeType {
        // Masking to 0..255 lets the 0x80..0xFF branch match bytes that are negative as Byte; 0
        // and the values 8 to 31 fall to GENERIC.
        return when (nodeType.toInt() and 0xFF) {
            1 -> BleAdvertiseInfo.NodeType.STEVAL_WESU1
            2 -> BleAdvertiseInfo.NodeType.SENSOR_TILE
            3 -> BleAdvertiseInfo.NodeType.BLUE_COIN
            4 -> BleAdvertiseInfo.NodeType.STEVAL_IDB008VX

            5 -> BleAdvertiseInfo.NodeType.STEVAL_BCN002V1

            6 -> BleAdvertiseInfo.NodeType.SENSOR_TILE_BOX

            7 -> BleAdvertiseInfo.NodeType.DISCOVERY_IOT01A

            in 0x80..0xFF -> BleAdvertiseInfo.NodeType.NUCLEO
            else -> BleAdvertiseInfo.NodeType.GENERIC
        }
    }

    private fun getHasGenericPurposeFeature(nodeType: Byte): Boolean {
        // Bit 5 counts only when bit 7 is clear; the sleeping check below uses bit 6 the same way.
        return !nodeType.and(0x80.toByte()).equals(0x80.toByte()) && nodeType.and(0x20.toByte())
            .equals(0x20.toByte())
    }

    private fun getNodeSleepingState(nodeType: Byte): Boolean {
        return !nodeType.and(0x80.toByte()).equals(0x80.toByte()) && nodeType.and(0x40.toByte())
            .equals(0x40.toByte())
    }

}
