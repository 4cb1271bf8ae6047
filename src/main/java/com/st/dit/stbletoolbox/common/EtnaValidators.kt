/*
 * Stateless checks for form input: non-blank text, and hex given either as one run of digits or as
 * space-separated groups.
 */
package com.st.dit.stbletoolbox.common

class EtnaValidators {
    companion object {

        private const val HEX_PATTERN = "^[0-9a-fA-F]+$"

        fun notEmpty(value: String): Boolean {
            return value.trim().isNotEmpty()
        }
        fun hex(value: String, expectedEven: Boolean = false): Boolean {
            val trimmed = value.trim()
            val splitValues = trimmed.split(" ")
            // Space-separated input: every group after the first must be at most two hex digits
            if (splitValues.size > 1) {
                // The first group has no length or parity limit. One failing group keeps the
                // result false, so "0A1 B" passes and "0A 123" fails. expectedEven is not used on
                // this path.
                var validity = hex(splitValues[0])
                splitValues.subList(1, splitValues.size).forEach {
                    if (validity && it.length <= 2 && hex(it, false)) {
                        validity = true
                    } else {
                        validity = false
                    }
                }
                return validity
            } else {
                val cleanString = trimmed.replace(" ", "")
                val validHex = Regex(HEX_PATTERN).matches(cleanString)
                // With expectedEven, an odd digit count fails: "ABC" is rejected and "ABCD"
                // passes.
                val notEven = expectedEven && (cleanString.length % 2 != 0)
                return validHex && !notEven
            }
        }
    }
}
