package com.st.dit.etnablemodule.profiles

/**
 * Missing Exercise Intensity Exception
 *
 */
class MissingExerciseIntensityException : Exception("Missing Exercise Intensity Exception")
