/*
 * Health states coded as the ordinal plus one (1 to 5), except notAvailable, which overrides its
 * code to 0x0F.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class Health {
    minorHealthIssues,
    majorHealthIssues,
    duringMenses,
    underStress,
    noHealthIssues,
    notAvailable {
        override fun toByte(): Byte { return 0x0F.toByte() }

    };

    open fun toByte(): Byte = (ordinal + 1).toByte()
}
