package com.st.dit.etnablemodule.extensions

import java.util.Calendar
import java.util.Date

/** Transform a Date object to an [EtnaDateTime] ByteArray */
val Date.etnaDateTime: ByteArray
    get() {
        // Calendar.getInstance uses the default time zone and locale, so the fields are local
        // time.
        val calendar = Calendar.getInstance()
        calendar.time = this
        val year = calendar.get(Calendar.YEAR)
        // The year takes two bytes, low byte first: 0x0123 gives 0x23, 0x01. Calendar.MONTH is
        // zero-based, the month byte 1-based (1 is January).
        return byteArrayOf(
                (year and 0xff).toByte(),
                (year and 0xff00 shr 8).toByte(),
                (calendar.get(Calendar.MONTH) + 1).toByte(),
                calendar.get(Calendar.DAY_OF_MONTH).toByte(),
                calendar.get(Calendar.HOUR_OF_DAY).toByte(),
                calendar.get(Calendar.MINUTE).toByte(),
                calendar.get(Calendar.SECOND).toByte()
        )
    }
