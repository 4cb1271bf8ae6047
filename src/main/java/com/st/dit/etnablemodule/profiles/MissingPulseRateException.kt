package com.st.dit.etnablemodule.profiles

/**
 * Missing Pulse Rate Exception
 *
 */
class MissingPulseRateException : Exception("Missing Pulse Rate")
