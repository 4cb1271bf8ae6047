package com.st.dit.etnablemodule.profiles

/**
 * Missing Extended Flags Exception
 *
 */
class MissingExtendedFlagsException : Exception("Missing Extended Flags Exception")
