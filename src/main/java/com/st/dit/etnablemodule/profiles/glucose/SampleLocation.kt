/*
 * Sample sites, each encoded by toByte as its ordinal plus one, except notAvailable, which gives
 * 0x0F.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class SampleLocation {
    finger,
    alternateSite,
    earLobe,
    controlSolution,
    notAvailable {
        override fun toByte(): Byte {
            return 0x0F
        }
    };

    open fun toByte(): Byte {
        return (this.ordinal + 1).toByte()
    }
}
