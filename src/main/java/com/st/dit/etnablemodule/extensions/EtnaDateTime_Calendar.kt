package com.st.dit.etnablemodule.extensions

import com.st.dit.etnablemodule.common.EtnaDateTime
import java.util.Calendar

/** Transform a EtnaDateTime object to an [Calendar] object */
val EtnaDateTime.calendar: Calendar
    get() {
        // Fields that are not set here, such as milliseconds, keep the current time's values.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hours)
        calendar.set(Calendar.MINUTE, minutes)
        calendar.set(Calendar.SECOND, seconds)
        calendar.set(Calendar.YEAR, year)
        // month is 1-based (1 is January), Calendar.MONTH is zero-based.
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        return calendar
    }
