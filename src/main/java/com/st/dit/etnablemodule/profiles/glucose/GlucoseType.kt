/*
 * Glucose sample types whose wire code is the ordinal plus one, from capillaryWhole as 1 to
 * controlSolution as 10.
 */
package com.st.dit.etnablemodule.profiles.glucose

enum class GlucoseType {
    capillaryWhole,
    capillaryPlasma,
    venousWhole,
    venousPlasma,
    arterialWhole,
    arterialPlasma,
    undetereminedWhole,
    undeterminedPlasma,
    interstitialFluid,
    controlSolution;


    fun toByte(): Byte = (ordinal + 1).toByte()

}
