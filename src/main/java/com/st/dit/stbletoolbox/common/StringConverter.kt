/*
 * Converts between text and hexadecimal strings, with one character code per group of hex digits,
 * optionally separated by spaces.
 */
package com.st.dit.stbletoolbox.common

class StringConverter {

    companion object {

        /**
         * Codes are lowercase hex, at least two digits: "AB" gives "4142", a tab gives "09".
         */
        fun asciiToHex(asciiStr: String, withWhitespaces: Boolean = false, chunkSize: Int = 2): String {

            val chars = asciiStr.toCharArray()
            val hex = StringBuilder()
            for (ch in chars) {
                hex.append(Integer.toHexString(ch.toInt()).padStart(2, '0'))
            }

            return if (withWhitespaces)
                // Splits the digit string every chunkSize characters, so "AB" gives "41 42" by
                // default, or "4142" with chunkSize 4.
                hex.toString().chunked(chunkSize).joinToString(" ")
            else hex.toString()
        }

        fun hexToAscii(hexStr: String): String {
            // Spaces are removed first, so "41 42" and "4142" both decode to "AB". The remaining
            // digits must come in pairs.
            val str = hexStr.replace(" ", "")
            val output = StringBuilder("")

            var i = 0
            while (i < str.length) {
                val hexPair = str.substring(i, i + 2)
                output.append(Integer.parseInt(hexPair, 16).toChar())
                i += 2
            }

            return output.toString()
        }
    }
}
