package com.st.dit.etnablemodule.profiles

/**
 * Missing Offset Exception
 *
 */
class MissingOffsetException : Exception("Missing Offset Exception")
