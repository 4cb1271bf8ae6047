/*
 * Formats a Date with a SimpleDateFormat pattern in the default locale and time zone, building a
 * new formatter on each call.
 */
package com.st.dit.etnamodule.extensions

import java.text.SimpleDateFormat
import java.util.Date

fun Date.format(pattern: String): String{

    val dateFormatter = SimpleDateFormat(pattern)

    return dateFormatter.format(this)

}
