/*
 * Renders the hours, minutes and seconds of an EtnaDateTime as HH:mm:ss text on a calendar that
 * keeps today's date, and returns N/A if building or formatting the time throws.
 */
package com.st.dit.stbletoolbox.extensions

import com.st.dit.etnablemodule.common.EtnaDateTime
import java.text.SimpleDateFormat
import java.util.Calendar

val EtnaDateTime.time: String
    get() {
        return try {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hours)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, seconds)
            val sdf = SimpleDateFormat("HH:mm:ss")
            sdf.format(calendar.time)
        } catch (e: Exception) {
            "N/A"
        }
    }
