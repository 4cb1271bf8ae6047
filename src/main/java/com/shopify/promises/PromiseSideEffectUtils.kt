@file:JvmName("PromiseSideEffectUtils")

package com.shopify.promises

import com.shopify.promises.Promise.Result

/**
 * Returns a promise that will execute [block] when [this] promise starts.
 */
fun <T, E> Promise<T, E>.onStart(block: () -> Unit) = Promise<Unit, E> {
    // Runs when the returned promise starts, before this promise is bound in.
    block()

    resolve(Unit)
}.promoteError().bind {
    // An error from the start step skips this promise; otherwise this promise continues the chain
    // after block.
    when (it) {
        is Result.Error<E> -> Promise.ofError(it.error)
        is Result.Success<Unit> -> this
    }
}

/**
 * Returns a promise that will execute [onResolve] when [this] promise has resolved.
 */
fun <T, E> Promise<T, E>.onResolve(onResolve: (T) -> Unit) = this.bind {
    when (it) {
        is Result.Error -> return@bind Promise.ofError(it.error)
        is Result.Success<T> -> {
            // Errors skip the callback; the value is passed on unchanged after it runs.
            onResolve(it.value)
            Promise.ofSuccess(it.value)
        }
    }
}

/**
 * Returns a promise that will execute [onReject] when [this] promise has rejected.
 */
fun <T, E> Promise<T, E>.onReject(onReject: (E) -> Unit) = this.bind {
    when (it) {
        is Result.Success<T> -> return@bind Promise.ofSuccess(it.value)
        is Result.Error<E> -> {
            // Successes skip the callback; the error is passed on unchanged after it runs.
            onReject(it.error)
            Promise.ofError(it.error)
        }
    }
}
