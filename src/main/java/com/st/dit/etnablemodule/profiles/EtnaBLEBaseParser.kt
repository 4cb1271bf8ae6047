/*
 * Base for parsers that turn a byte array into a value of type T through parse. Each helper reads
 * one field starting at index, hands the decoded value to a callback, and returns how many bytes
 * it consumed, so the subclass can add that to its index before reading the next field. A field
 * marked unsupported consumes nothing and reports null. A field longer than the bytes left throws
 * the caller's exception; base time always throws MissingBaseTimeException instead.
 */
package com.st.dit.etnablemodule.profiles

import com.st.dit.etnablemodule.common.EtnaDateTime
import com.st.dit.etnablemodule.extensions.customReducer
import com.st.dit.etnablemodule.utils.SFloat

abstract class EtnaBLEBaseParser<T> {
    protected fun parseUInt16(
        data: ByteArray,
        index: Int,
        supported: Boolean = true,
        exception: Exception,
        updateFunction: (Int?) -> Unit
    ): Int {
        if (!supported) {
            updateFunction(null)
            return 0
        }
        // For example, a 10-byte array read at index 9 has one byte left, so this throws; at index
        // 3 it reads bytes 3 and 4 and returns 2.
        if (data.size - index < 2) throw exception
        updateFunction(data.copyOfRange(index, index + 2).customReducer().toInt())
        return 2
    }

    protected fun parseBaseTime(
        data: ByteArray,
        index: Int,
        updateFunction: (EtnaDateTime?) -> Unit
    ): Int {
        if (data.size - index < 7) throw MissingBaseTimeException()
        updateFunction(EtnaDateTime(data.copyOfRange(index, index + 7)))
        return 7
    }

    protected fun parseSFloat(
        data: ByteArray,
        index: Int,
        supported: Boolean,
        exception: Exception,
        updateFunction: (Float?) -> Unit
    ): Int {
        if (!supported) {
            updateFunction(null)
            return 0
        }
        if (data.size - index < 2) throw exception
        updateFunction(SFloat(data.copyOfRange(index, index + 2)).toFloat())
        return 2
    }

    protected fun parseByte(
        data: ByteArray,
        index: Int,
        supported: Boolean,
        exception: Exception,
        updateFunction: (Byte?) -> Unit
    ): Int {
        if (!supported) {
            updateFunction(null)
            return 0
        }
        if (data.size - index < 1) throw exception
        updateFunction(data[index])
        return 1
    }

    abstract fun parse(byteArray: ByteArray): T
}
