package com.st.dit.etnablemodule.profiles

/**
 * Missing Measurement Interval Exception
 *
 */
class MissingMeasurementIntervalException : Exception("Missing Measurement Interval Exception")
