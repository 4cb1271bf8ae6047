package com.st.dit.etnablemodule.profiles

/**
 * Missing Diastolic Exception
 *
 */
class MissingDiastolicException : Exception("Missing Diastolic")
