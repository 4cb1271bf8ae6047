package com.st.dit.etnablemodule.extensions

/**
 * Little endian: bytes [0x01, 0x02] give 0x0201 (513). An empty array gives 0.
 */
fun ByteArray.customReducer(): Long {
    var byteCounter = 0
    return fold(0L){acc, byte ->
        //shift the byte by 8 bit for packing it at the right byte position
        val shiftedByte = java.lang.Byte.toUnsignedLong(byte) shl (8 * byteCounter++)
        //pack it into the accumulated value (little endian)
        acc or shiftedByte
    }
}
