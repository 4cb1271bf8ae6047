package com.st.dit.etnablemodule.profiles

/**
 * Missing Meal Exception
 *
 */
class MissingMealException : Exception("Missing Meal Exception")
