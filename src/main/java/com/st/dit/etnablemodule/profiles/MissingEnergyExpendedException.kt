package com.st.dit.etnablemodule.profiles

/**
 * Missing Energy Expended Exception
 *
 */
class MissingEnergyExpendedException : Exception("Missing Energy Exception")
