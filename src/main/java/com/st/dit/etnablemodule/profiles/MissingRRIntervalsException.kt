package com.st.dit.etnablemodule.profiles

/**
 * Missing RR Intervals Exception
 *
 */
class MissingRRIntervalsException : Exception("Missing RR Intervals")
