/*
 * Runs an asynchronous action and hands its single outcome to registered callbacks. Every state
 * change and callback call is posted to one Handler, so they run in order on that handler's
 * thread. The constructor posts the action with resolve and reject functions. Whichever call runs
 * first settles the promise, and later calls are ignored, including the timeout's rejection.
 */
package com.st.dit.etnamodule.common

import android.os.Handler

class EtnaPromise<T>(timeout: Long, private val handler: Handler, actionFunction: (resolve: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit) {

    enum class Status {
        Pending,
        Completed,
        Failed
    }

    private var value: T? = null
    var error: Throwable? = null
        private set
    var status: Status = Status.Pending
        private set

    private var resolveCallbacks = ArrayList<(T) -> Unit>()
    private var rejectCallbacks = ArrayList<(Throwable) -> Unit>()
    private var finallyCallbacks = ArrayList<() -> Unit>()

    /**
     * Posted rather than run directly, so a resolve from any thread is applied on the handler's
     * thread and only while still Pending.
     */
    private fun resolver(result: T) {
        handler.post {
            if (status == Status.Pending) {
                status = Status.Completed
                this.value = result
                this.resolveCallbacks.forEach { function -> function(result) }
                finalizer()
            }
        }
    }

    private fun rejector(failure: Throwable) {
        handler.post {
            if (status == Status.Pending) {
                status = Status.Failed
                this.error = failure
                this.rejectCallbacks.forEach { function -> function(failure) }
                finalizer()
            }
        }
    }

    /**
     * Finally callbacks run after the resolve or reject callbacks. Clearing all lists afterwards
     * drops the references, since nothing can settle again.
     */
    private fun finalizer() {
        finallyCallbacks.forEach { function -> function() }
        this.resolveCallbacks.clear()
        this.rejectCallbacks.clear()
        this.finallyCallbacks.clear()
    }

    fun onResolved(function: (T) -> Unit): EtnaPromise<T> {
        handler.post {
            // A callback added after a failure is dropped. One added while Pending waits in the
            // list until resolver runs.
            when (status) {
                @Suppress("UNCHECKED_CAST")
                Status.Completed -> function(this.value as T)
                Status.Pending -> resolveCallbacks.add(function)
                else -> {}
            }
        }
        return this
    }

    fun onRejected(function: (Throwable) -> Unit): EtnaPromise<T> {
        handler.post {
            when (status) {
                Status.Failed -> function(this.error!!)
                Status.Pending -> rejectCallbacks.add(function)
                else -> {}
            }
        }
        return this
    }

    fun finally(function: () -> Unit): EtnaPromise<T> {
        handler.post {
            if (status != Status.Pending) {
                function()
            } else {
                finallyCallbacks.add(function)
            }
        }
        return this
    }

    init {
        // A positive timeout rejects the promise if it is still pending when it expires
        if (timeout > 0) {
            handler.postDelayed({
                if(status==Status.Pending){
                    rejector(EtnaPromiseTimeoutException())
                }
            }, timeout)
        }
        // Posted, so the action runs on the handler's thread rather than inside the constructor
        // call.
        handler.post {
            actionFunction(::resolver, ::rejector)
        }
    }
}
