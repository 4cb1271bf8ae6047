/*
 * Tester kinds, encoded by toByte as ordinal plus one, so labTest gives 3; notAvailable gives 0x0F
 * instead.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class Tester {
    testerSelf,
    healthCareProfessional,
    labTest,
    notAvailable {
        override fun toByte(): Byte {
            return 0x0F
        }
    };


    open fun toByte(): Byte {
        return (this.ordinal + 1).toByte()
    }
}
