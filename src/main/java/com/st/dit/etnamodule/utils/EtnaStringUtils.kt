/*
 * Turns arbitrary values into readable strings. Byte arrays become upper-case hex and strings pass
 * through unchanged. ArrayLists and String-keyed HashMaps are rendered recursively as [a, b] and
 * {k: v}, and anything else uses toString.
 */
package com.st.dit.etnamodule.utils

import com.st.dit.etnamodule.extensions.hexEncodedString

/**
 * Classe che contiene metodi di utility per la conversione di stringhe
 */
open class EtnaStringUtils {

    open fun convertToString(element: Any) : String {
        return doToString(element, 0)
    }

    open fun doToString(element: Any, level: Int) : String {

        // Recursion stops past MAX_LEVELS nested levels, so a deeper or self-containing collection
        // falls back to plain string interpolation.
        if(level >  MAX_LEVELS) {
            return "$element"
        }
        else when (element) {
            is ByteArray -> {
                return element.hexEncodedString().toUpperCase()
            }
            is String -> {
                return element
            }
            is ArrayList<*> -> {
                return "[${element.map { el -> doToString(el!!, level+1) }.joinToString()}]"
            }
            is HashMap<*, *> -> {
                // Only the first key is checked; empty maps and maps whose first key is not a
                // String fall through to toString.
                if(element.isNotEmpty() && element.entries.first().key is String) {
                    val mapString: MutableList<String> = ArrayList(element.size)
                    element.forEach { (key, value) -> mapString.add("${doToString(key!!, level+1)}: ${doToString(value!!, level+1)}") }
                    return "{${mapString.joinToString()}}"
                }
            }
        }
        return element.toString()
    }



    companion object {
        private const val MAX_LEVELS = 50
    }
}
