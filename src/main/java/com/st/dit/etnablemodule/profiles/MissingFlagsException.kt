package com.st.dit.etnablemodule.profiles

/**
 * Missing Flags Exception
 *
 */
class MissingFlagsException : Exception("Missing flags")
