package com.st.dit.etnablemodule.profiles

/**
 * Missing Sequence Number Exception
 *
 */
class MissingSequenceNumberException : Exception("Missing Sequence Number Exception")
