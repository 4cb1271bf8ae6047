/*
 * Settings contract: trace event size limit, log toggle, theme and Context-based initialize.
 */
package com.st.dit.etnamodule.common

import android.content.Context

interface EtnaSettings {

    var maxTraceEventSize:Int
    var applicationLogEnabled: Boolean
    var theme: EtnaTheme
    fun initialize(context:Context)

}
