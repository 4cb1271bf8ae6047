package com.st.dit.etnablemodule.profiles

/**
 * Missing Temperature Type Exception
 *
 */
class MissingTemperatureTypeException : Exception("Missing Temperature Type Exception")
