package com.st.dit.etnablemodule.profiles

/**
 * Missing HbA1c Exception
 *
 */
class MissingHbA1cException : Exception("Missing HbA1c Exception")
