package com.st.dit.etnablemodule.profiles

/**
 * Missing Heart Rate Exception
 *
 */
class MissingHeartRateException : Exception("Missing Heart Rate")
