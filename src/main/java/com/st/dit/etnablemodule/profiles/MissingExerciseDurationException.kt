package com.st.dit.etnablemodule.profiles

/**
 * Missing Exercise Duration Exception
 *
 */
class MissingExerciseDurationException : Exception("Missing Exercise Duration Exception")
