/*
 * Store contract exposing an application event tracer, string utilities and an initialize step.
 */
package com.st.dit.etnamodule.common

import com.st.dit.etnamodule.utils.EtnaStringUtils

interface EtnaStore<M> {
    var applicationEventTracer:EtnaApplicationTracer<M>
    var etnaStringUtils: EtnaStringUtils
    fun initialize()
}
