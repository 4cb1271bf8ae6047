package com.st.dit.etnablemodule.profiles

/**
 * Missing Timestamp Exception
 *
 */
class MissingTimestampException : Exception("Missing Timestamp")
