package com.st.dit.etnablemodule.profiles

/**
 * Missing Measurement Value Exception
 *
 */
class MissingMeasurementValueException : Exception("Missing Measurement Value Exception")
