/*
 * Declares a loader that returns an object deserialized to a reflective Type.
 */
package com.st.dit.etnablemodule.utils

import java.lang.reflect.Type

interface MapLoader {

    fun <T> load(typeOf: Type): T
}
