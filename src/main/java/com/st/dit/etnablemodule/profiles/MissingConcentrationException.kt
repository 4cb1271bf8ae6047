/*
 * Exception with a fixed message reporting a missing concentration value.
 */
package com.st.dit.etnablemodule.profiles

class MissingConcentrationException : Exception("Missing Concentration Exception")
