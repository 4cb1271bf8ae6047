/*
 * Thrown by parseBaseTime when fewer than seven bytes remain.
 */
package com.st.dit.etnablemodule.profiles

class MissingBaseTimeException : Exception("Missing Base Time Exception")
