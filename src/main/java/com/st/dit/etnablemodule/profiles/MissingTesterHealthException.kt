package com.st.dit.etnablemodule.profiles

/**
 * Missing Tester Health Exception
 *
 */
class MissingTesterHealthException : Exception("Missing Tester Health Exception")
