package com.st.dit.etnablemodule.profiles

/**
 * Missing Systolic Exception
 *
 */
class MissingSystolicException : Exception("Missing Systolic")
