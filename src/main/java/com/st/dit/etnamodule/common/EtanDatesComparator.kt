/*
 * Tells whether two dates are more than timeInterval milliseconds apart, in either order.
 */
package com.st.dit.etnamodule.common

import java.util.Date
import kotlin.math.abs

class EtanDatesComparator {
    fun timeoutComparator(
        date1: Date, date2: Date, timeInterval: Long
    ) = abs(date1.time - date2.time) > timeInterval
}
