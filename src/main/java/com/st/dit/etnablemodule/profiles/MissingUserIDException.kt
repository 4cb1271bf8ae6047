package com.st.dit.etnablemodule.profiles

/**
 * Missing User Id Exception
 *
 */
class MissingUserIDException : Exception("Missing User ID")
