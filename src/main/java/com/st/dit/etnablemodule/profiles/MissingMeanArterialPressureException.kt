package com.st.dit.etnablemodule.profiles

/**
 * Missing Mean Arterial Pressure Exception
 *
 */
class MissingMeanArterialPressureException : Exception("Missing Mean Arterial Pressure")
