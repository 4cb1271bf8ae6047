/*
 * Converts between primitive numbers and their byte encodings. The class reads single unsigned
 * bytes, while the nested LittleEndian and BigEndian objects offer the same set of readers and
 * writers and differ only in byte order. Readers decode 2 or 4 bytes at an offset into signed or
 * unsigned integers or a Float. Writers return a new array of exactly 2 or 4 bytes. Unsigned
 * results come back in the next wider signed type, so they are never negative.
 */
package com.st.dit.etnablemodule.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

class NumberConversion {

    /**
     * Masks after widening so that negative bytes map to 128..255; for example, byte 0xFF gives
     * 255 rather than -1.
     */
    fun byteToUInt8(
        arr: ByteArray,
        index: Int
    ) = (arr[index].toInt() and 0xFF).toShort()

    /**
     * Reads the first byte; an empty array throws ArrayIndexOutOfBoundsException.
     */
    fun byteToUInt8(arr: ByteArray) = byteToUInt8(arr, 0)

    /**
     * Least significant byte first: bytes 01 02 read as 0x0201 = 513.
     */
    object LittleEndian {
        // @JvmOverloads gives Java callers a one-argument overload that reads from offset 0; wrap
        // throws IndexOutOfBoundsException when fewer than 2 bytes remain after start.
        @JvmOverloads
        fun bytesToInt16(arr: ByteArray, start: Int = 0): Short = ByteBuffer
            .wrap(arr, start, Short.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short

        @JvmOverloads
        fun bytesToInt32(arr: ByteArray, start: Int = 0): Int = ByteBuffer
            .wrap(arr, start, Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int

        // The short is sign-extended to Int, then masked back to 16 bits: FF FF gives 65535
        // instead of -1.
        @JvmOverloads
        fun bytesToUInt16(arr: ByteArray, start: Int = 0): Int = ByteBuffer
            .wrap(arr, start, Short.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short.toInt() and 0xFFFF

        // The mask is a Long literal, so FF FF FF FF widens to -1L and is then masked to
        // 4294967295.
        @JvmOverloads
        fun bytesToUInt32(arr: ByteArray, start: Int = 0): Long = ByteBuffer
            .wrap(arr, start, Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int.toLong() and 0xFFFFFFFF

        // Reuses the signed 32-bit reader and reinterprets its bits as an IEEE 754 float, so byte
        // order is applied only once.
        @JvmOverloads
        fun bytesToFloat(arr: ByteArray, start: Int = 0): Float =
            java.lang.Float.intBitsToFloat(bytesToInt32(arr, start))

        fun int16ToBytes(value: Short) = ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(value)
            .array()

        fun int32ToBytes(value: Int) = ByteBuffer
            .allocate(Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(value)
            .array()

        // Keeps only the low 16 bits, so 65536 encodes as 00 00 and -1 encodes as FF FF.
        fun uint16ToBytes(value: Int) = ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort((value and 0xFFFF).toShort())
            .array()

        // Bits above 32 are dropped before the value is narrowed to Int.
        fun uint32ToBytes(value: Long) = ByteBuffer
            .allocate(Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt((value and 0xFFFFFFFF).toInt())
            .array()

        fun floatToBytes(value: Float) = ByteBuffer
            .allocate(Float.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(value)
            .array()
    }

    /**
     * Most significant byte first: bytes 01 02 read as 0x0102 = 258.
     */
    object BigEndian {
        @JvmOverloads
        fun bytesToInt16(arr: ByteArray, start: Int = 0): Short = ByteBuffer
            .wrap(arr, start, Short.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .short

        @JvmOverloads
        fun bytesToInt32(arr: ByteArray, start: Int = 0): Int = ByteBuffer
            .wrap(arr, start, Int.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .int

        @JvmOverloads
        fun bytesToUInt16(arr: ByteArray, start: Int = 0): Int = ByteBuffer
            .wrap(arr, start, Short.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .short.toInt() and 0xFFFF

        @JvmOverloads
        fun bytesToUInt32(arr: ByteArray, start: Int = 0): Long = ByteBuffer
            .wrap(arr, start, Int.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .int.toLong() and 0xFFFFFFFF

        @JvmOverloads
        fun bytesToFloat(arr: ByteArray, start: Int = 0): Float =
            java.lang.Float.intBitsToFloat(bytesToInt32(arr, start))

        fun int16ToBytes(value: Short) = ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort(value)
            .array()

        fun int32ToBytes(value: Int) = ByteBuffer
            .allocate(Int.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(value)
            .array()

        fun uint16ToBytes(value: Int) = ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .putShort((value and 0xFFFF).toShort())
            .array()

        fun uint32ToBytes(value: Long) = ByteBuffer
            .allocate(Int.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt((value and 0xFFFFFFFF).toInt())
            .array()

        fun floatToBytes(value: Float) = ByteBuffer
            .allocate(Float.SIZE_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .putFloat(value)
            .array()
    }
}
