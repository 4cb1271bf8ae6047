package com.st.dit.etnablemodule.profiles

/**
 * Missing Medication Exception
 *
 */
class MissingMedicationException : Exception("Missing Medication Exception")
