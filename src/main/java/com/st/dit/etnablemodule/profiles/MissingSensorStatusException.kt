package com.st.dit.etnablemodule.profiles

/**
 * Missing Sensor Status Exception
 *
 */
class MissingSensorStatusException : Exception("Missing Sensor Status Exception")
