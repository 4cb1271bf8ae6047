package com.st.dit.etnablemodule.profiles

/**
 * Missing Type Sample Location Exception
 *
 */
class MissingTypeSampleLocationException : Exception("Missing Type Sample Location Exception")
