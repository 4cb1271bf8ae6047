package com.st.dit.etnablemodule.profiles

/**
 * Missing Measurement Status Exception
 *
 */
class MissingMeasurementStatusException : Exception("Missing Measurement Status")
