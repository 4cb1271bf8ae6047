package com.st.dit.etnablemodule.profiles

/**
 * Missing Medication Id Exception
 *
 */
class MissingMedicationIdException : Exception("Missing Medication Id Exception")
