package com.st.dit.etnamodule.utils

import android.view.View
import java.util.Date

/**
 * Listener utilizzata per gestire eventi di click inserendo un tempo minimo tra l'esecuzione
 * dei due in modo da evitare doppi tap di utenti inesperti
 * @property clickTimeout Int
 * @property lastClickedViewId Int
 * @property lastClickTimestamp Long
 * @constructor
 */
abstract class EtnaClickListener : View.OnClickListener {

    private val clickTimeout:Int = 300
    private var lastClickedViewId:Int = 0
    private var lastClickTimestamp:Long = Date().time
    override fun onClick(v: View) {
        val clickTimestamp = Date().time
        // A different view always passes; the same view passes only after 300 ms, e.g. clicks at
        // 1000 and 1250 drop the second, but 1300 passes.
        if(lastClickedViewId != v.id || clickTimestamp - lastClickTimestamp >= clickTimeout) {
            lastClickedViewId = v.id
            lastClickTimestamp = clickTimestamp
            etnaClick(v)
        }
    }

    abstract fun etnaClick(v: View)
}
