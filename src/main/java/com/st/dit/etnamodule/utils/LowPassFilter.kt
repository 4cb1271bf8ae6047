/*
 * Throttles runnables posted to a Handler. The first one runs at once, later ones arriving within
 * timeout ms overwrite each other, and only the latest runs once the timeout elapses.
 */
package com.st.dit.etnamodule.utils

import android.os.Handler

class LowPassFilter(private var handler: Handler, private val timeout:Long = 1000) {
    private val logTag = LowPassFilter::class.simpleName!!
    private val processor = Processor()
    private inner class Processor :  Runnable {
        // If nothing arrived since the last run, current becomes null and the loop stops, so the
        // next filter call runs immediately.
        override fun run() {
            current = last
            last = null
            current?.let {
                it.run()
                handler.postDelayed(this, timeout)
            }
        }
    }

    fun filter(r:Runnable) {
        handler.post {
            last = r
            if(current == null) {
                processor.run()
            }
        }
    }

    fun filter(r:()->Unit) {
        filter( Runnable { r.invoke() } )
    }

    private var i = 0
    private var last: Runnable? = null

    private var current: Runnable? = null
}
