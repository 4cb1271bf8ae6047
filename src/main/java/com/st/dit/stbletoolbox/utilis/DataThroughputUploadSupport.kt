/*
 * Builds fixed test payloads for a throughput upload. initialize fills a shared body of
 * consecutive counters, each eight hex digits. Each call to next puts a fresh counter in front of
 * that body and converts the hex text to bytes. If initialize has not run, next returns only the
 * 4-byte ID.
 */
package com.st.dit.stbletoolbox.utilis

class DataThroughputUploadSupport {

    private var datapacket: String? = null
    private val packetsize: Int = 250
    private var packetID: Int = "0".toLong(16).toInt()
    private var dataword: String =""
    private val hexPrefix: String ="0x"
	private val regex = "[^[0-9][a-fA-F]]".toRegex()

    fun initialize(){
        dataword =""
        datapacket = null
        packetID = "0".toLong(16).toInt()

        // (250*2 - 8)/8 = 61 counters of 8 hex digits, which is 488 characters or 244 bytes, so
        // each packet is 248 bytes. The loop leaves packetID at 61, so the first packet ID is 62.
        for (index in 0 until (((packetsize * 2) - 8)/8)){
            dataword += "%08X".format(
                packetID++
            )
        }

    }


    fun next():ByteArray {

        packetID ++
        datapacket =  "%08X".format(
            packetID
        ) + dataword

        // wrap the packet ID once it reaches 0xFFFFFFFF
        if((packetID.toUInt() % UInt.MAX_VALUE) == 0.toUInt()){
            packetID = "0".toLong(16).toInt()

        }

        return parseHexStringToBytes(hexPrefix + datapacket)
    }

	private fun parseHexStringToBytes(hex: String): ByteArray {

		val hexDigits = regex.replace(hex.substring(2), "")
		val bytes = ByteArray(hexDigits.length / 2)

		for (i in bytes.indices) {
			bytes[i] = (Integer.decode(hexPrefix + hexDigits.substring(i * 2, i * 2 + 2))).toByte()
		}
		return bytes
	}
}
