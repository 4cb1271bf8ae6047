/*
 * Formats a date as relative text through PrettyTime, in Italian when the default locale equals
 * Locale.ITALY or Locale.ITALIAN and in English otherwise.
 */
package com.st.dit.stbletoolbox.extensions

import org.ocpsoft.prettytime.PrettyTime
import java.util.Date
import java.util.Locale

val Date.timeAgoSinceDate: String
    get() {

        val customLocales = arrayOf(Locale.ITALY, Locale.ITALIAN)
        val locale = customLocales.firstOrNull { locale ->
            Locale.getDefault() == locale
        } ?: Locale.ENGLISH

        return PrettyTime(locale)
            .format(this)
    }
