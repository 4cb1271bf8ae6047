package com.st.dit.etnablemodule.profiles.heartrate

/**
 * Receives heart rate values and energy values that are not null, as HeartRateProfile stores them.
 */
interface HeartRateProfileListener {
    fun onHeartRateValue(value: Int)
    fun onExpendedEnergyValue(value: Int)
}
